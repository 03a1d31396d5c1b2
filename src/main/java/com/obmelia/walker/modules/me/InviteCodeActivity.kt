/*
 * Lets the user type an invite code and submit it as the invite-code task. The commit handler
 * rejects an empty entry locally and otherwise sends the code through UserRequest. On success it
 * posts RefreshTaskEvent, hides the keyboard and closes; on any failure it shows an alert and
 * leaves the entry in place for another try.
 */
package com.obmelia.walker.modules.me

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.obmelia.walker.BaseActivity
import com.obmelia.walker.R
import com.obmelia.walker.common.RefreshTaskEvent
import com.obmelia.walker.common.view.SimpleAlert
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.earn.TaskType
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.obmelia.walker.request.UserRequest
import org.greenrobot.eventbus.EventBus

class InviteCodeActivity: BaseActivity() {

    /**
     * Public with a single View parameter, the shape Android needs for a layout android:onClick
     * handler; it only empties the field and sends no request.
     */
    fun onClearButtonClicked(view: View) {
        val inviteCodeEdit = findViewById<EditText>(R.id.inviteCodeEditText)
        inviteCodeEdit.text.clear()
    }

    fun onCommitNowButtonClicked(view: View) {
        val inviteCodeEdit = findViewById<EditText>(R.id.inviteCodeEditText)
        val inviteCode = inviteCodeEdit.text.toString()
        // Only an empty string is rejected here; input made only of spaces still goes to the
        // server.
        if (TextUtils.isEmpty(inviteCode)) {
            Toast.makeText(this, "邀请码不能为空哦~", Toast.LENGTH_LONG).show()
            return
        }
        // The code is sent with the invite-code task id and the lifecycle task type, and enqueue
        // runs the call asynchronously.
        val userRequest = RequestManager.getRetrofit().create(UserRequest::class.java)
        userRequest.sendInviteCode(TaskId.INPUT_INVITE_CODE.value,
                TaskType.LIFE_CYCLE.value, inviteCode).enqueue(object : BaseCallback() {
            override fun onResponseFailed() {
                val message = getString(R.string.request_error)
                val alert = SimpleAlert(this@InviteCodeActivity, message, "确定")
                alert.show()
            }

            override fun onResponseSucceed(resultData: ResultData) {
                // A reply without the success code shows the server's own message and keeps the
                // activity open.
                if (resultData.code != RequestManager.REQUEST_SUCCESS_CODE) {
                    val alert = SimpleAlert(this@InviteCodeActivity, resultData.msg, "确定")
                    alert.show()
                }
                else {
                    Toast.makeText(this@InviteCodeActivity, "验证成功！", Toast.LENGTH_LONG).show()
                    // Posted before finish, so any subscriber can reload task state once the code
                    // is accepted.
                    EventBus.getDefault().post(RefreshTaskEvent())
                    val inputManager: InputMethodManager  = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Closes the soft keyboard using the window token of whichever view has focus,
                    // before the activity finishes.
                    inputManager.hideSoftInputFromWindow(currentFocus?.windowToken,
                            InputMethodManager.HIDE_NOT_ALWAYS)
                    finish()
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_code)

        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.toolbarTitle).text = "填写邀请码"
    }

}
