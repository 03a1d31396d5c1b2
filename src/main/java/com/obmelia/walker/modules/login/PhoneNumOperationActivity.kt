/*
 * Runs a screen where the user enters a phone number and a verification code, either to log in or,
 * when started with EXTRA_BIND_PHONE_NUM, to bind the number to the current account. The get-code
 * handler checks the number, asks the server for a code, keeps the returned codeSign and starts a
 * 60-second countdown on the button. The confirm handler checks both fields, then calls login or
 * bind; both send the stored codeSign. A successful login stores the token in UserInfoManager,
 * opens MainActivity and posts LoginEvent. A successful bind refreshes user info and posts
 * UserInfoChangedEvent, and one result code offers forceBind instead.
 */
package com.obmelia.walker.modules.login

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.obmelia.walker.BaseActivity
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.common.LoginEvent
import com.obmelia.walker.common.SingleTopIntent
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.common.view.SimpleAlert
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.LoginRequest
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import java.util.regex.Pattern

class PhoneNumOperationActivity : BaseActivity() {

    companion object {
        /**
         * Only the presence of this extra is checked in onCreate to switch to bind mode; its value
         * is never read here.
         */
        const val EXTRA_BIND_PHONE_NUM = "EXTRA_BIND_PHONE_NUM"
    }

    /**
     * One Retrofit service for LoginRequest, created with the activity and used by all four
     * requests below.
     */
    private val request = RequestManager.getRetrofit().create(LoginRequest::class.java)
    /**
     * Starts empty and is overwritten by each verify-code reply's "code_sign" field; login and
     * bind send whatever it holds at the moment they are called.
     */
    private var codeSign = ""
    private var isBindPhoneNum = false
    /**
     * Counts down 60 seconds in 1-second steps after a code is sent; the button stays unclickable
     * until onFinish makes it clickable again and restores the green background.
     */
    val timer = object : CountDownTimer(60 * 1000L, 1000L) {
        override fun onFinish() {
            findViewById<TextView>(R.id.getVerifyCodeButton).isClickable = true
            findViewById<TextView>(R.id.getVerifyCodeButton).setBackgroundResource(R.drawable.shape_arc_rect_deep_green)
            findViewById<TextView>(R.id.getVerifyCodeButton).text = "重新发送"
        }

        override fun onTick(millisUntilFinished: Long) {
            // Shows whole seconds left, rounded down: 59600 ms shows 59.
            findViewById<TextView>(R.id.getVerifyCodeButton).text = "还剩" + millisUntilFinished / 1000 + "秒"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phonenum_operation)

        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.login)
        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }

        // Fixed once here; onConfirmButtonClicked later reads it to choose between bind and login.
        isBindPhoneNum = intent.hasExtra(EXTRA_BIND_PHONE_NUM)
        if (isBindPhoneNum) {
            findViewById<TextView>(R.id.toolbarTitle).text = "绑定手机号"
            findViewById<TextView>(R.id.titleTextView).text = "绑定手机号"
            findViewById<TextView>(R.id.confirmButton).text = "确定"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops ticks and onFinish from updating the button after the activity is
        // destroyed.
        timer.cancel()
    }

    private fun bind(phoneNum: String, code: String) {
        // Sends the number, the typed code and the stored codeSign; the reply then takes one of
        // three paths by result code.
        request.phoneBind(phoneNum, code, codeSign).enqueue(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                when (resultData.code) {
                    RequestManager.REQUEST_SUCCESS_CODE -> {
                        Toast.makeText(this@PhoneNumOperationActivity, resultData.msg, Toast.LENGTH_LONG).show()
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        // The bound phone reaches the screens with the new user info.
                        UserInfoManager.updateUserInfo()
                        EventBus.getDefault().post(UserInfoChangedEvent())
                        finish()
                    }
                    // This result code does not finish the screen; it shows a confirm dialog, and
                    // only the dialog's confirm listener calls forceBind with the same number.
                    8092 -> {
                        val alert = SimpleAlert(this@PhoneNumOperationActivity, "该手机号已被其他账号绑定，继续绑定将会丢失其他账户数据", "继续绑定", "取消")
                        alert.setConfirmListener {
                            forceBind(phoneNum)
                        }
                        showDialog(alert)
                    }
                    else -> {
                        Toast.makeText(this@PhoneNumOperationActivity, resultData.msg, Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onResponseFailed() {
                Toast.makeText(this@PhoneNumOperationActivity, "绑定失败", Toast.LENGTH_LONG).show()
            }
        })
    }

    fun forceBind(phoneNum: String) {
        // Sends only the phone number, without the code or codeSign. Its success path matches
        // bind's: hide the keyboard, refresh user info, post UserInfoChangedEvent, finish.
        request.forceBindPhone(phoneNum).enqueue(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                    Toast.makeText(this@PhoneNumOperationActivity, resultData.msg, Toast.LENGTH_LONG).show()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    UserInfoManager.updateUserInfo()
                    EventBus.getDefault().post(UserInfoChangedEvent())
                    finish()
                } else {
                    Toast.makeText(this@PhoneNumOperationActivity, resultData.msg, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponseFailed() {
                Toast.makeText(this@PhoneNumOperationActivity, "绑定失败", Toast.LENGTH_LONG).show()
            }
        })
    }

    //验证中国手机号
    private fun isChinaPhoneNumber(num: String): Boolean {
        // Accepts exactly 11 digits, starting with 1 and then a digit from 3 to 9: "13812345678"
        // matches, "12812345678" fails at the second digit, and the 10-digit "1381234567" fails on
        // length.
        val pattern = Pattern.compile("^[1][3-9][0-9]{9}$")
        return pattern.matcher(num).matches()
    }

    private fun login(phoneNum: String, code: String) {
        request.phoneLogin(phoneNum, code, codeSign).enqueue(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                val data = resultData.data as JSONObject

                val token = data.optString("token")


                // Success needs both the success code and a non-empty token; a success code with
                // no token falls to the else branch and only shows the message.
                if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE && token.isNotEmpty()) {
                    UserInfoManager.token = token
                    // The countdown is stopped because this screen finishes below and no further
                    // code will be requested.
                    timer.cancel()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    startActivity(SingleTopIntent(this@PhoneNumOperationActivity, MainActivity::class.java))
                    EventBus.getDefault().post(LoginEvent())
                    UserInfoManager.updateUserInfo()
                    finish()
                    Toast.makeText(this@PhoneNumOperationActivity, resultData.msg, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@PhoneNumOperationActivity, resultData.msg, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponseFailed() {
                Toast.makeText(this@PhoneNumOperationActivity, "登录失败", Toast.LENGTH_LONG).show()
            }
        })
    }

    fun onConfirmButtonClicked(view: View) {
        val phoneNum = findViewById<EditText>(R.id.phoneNumEditText).text.toString()
        // isChinaPhoneNumber already rejects empty text. Any failure stops here with a toast
        // before a request is sent.
        if (phoneNum.isEmpty() || !isChinaPhoneNumber(phoneNum)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show()
            return
        }

        val code = findViewById<EditText>(R.id.verifyCodeEditText).text.toString()
        // Any code of at least 4 characters passes, with no upper limit and no check for digits.
        if (code.isEmpty() || code.length < 4) {
            Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_LONG).show()
            return
        }

        // Both paths use the codeSign from the last verify-code reply, so a code fetched for a
        // different number is still sent with its sign.
        if (isBindPhoneNum) {
            bind(phoneNum, code)
        }
        else {
            login(phoneNum, code)
        }
    }

    fun onGetVerifyCodeButtonClicked(view: View) {
        val phoneNum = findViewById<EditText>(R.id.phoneNumEditText).text.toString()
        if (phoneNum.isEmpty() || !isChinaPhoneNumber(phoneNum)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show()
            return
        }

        // Disabled before the request so repeated taps cannot send it again while it is pending.
        // Both failure paths make it clickable again; the success path keeps it disabled for the
        // countdown.
        findViewById<TextView>(R.id.getVerifyCodeButton).isClickable = false
        request.getVerifyCode(phoneNum).enqueue(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                val data = resultData.data as JSONObject

                // Assigned before the success check, so a failed reply still replaces any earlier
                // sign.
                codeSign = data.optString("code_sign")
                if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE && codeSign.isNotEmpty()) {
                    findViewById<TextView>(R.id.getVerifyCodeButton).isClickable = false
                    findViewById<TextView>(R.id.getVerifyCodeButton).setBackgroundResource(R.drawable.shape_arc_rect_gray)
                    timer.start()
                    // Focus moves to the code field so the user can type the received code next.
                    findViewById<EditText>(R.id.verifyCodeEditText).requestFocus()
                    Toast.makeText(this@PhoneNumOperationActivity, resultData.msg, Toast.LENGTH_LONG).show()
                } else {
                    findViewById<TextView>(R.id.getVerifyCodeButton).isClickable = true
                    Toast.makeText(this@PhoneNumOperationActivity, resultData.msg, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponseFailed() {
                findViewById<TextView>(R.id.getVerifyCodeButton).isClickable = true
                Toast.makeText(this@PhoneNumOperationActivity, getString(R.string.request_error), Toast.LENGTH_LONG).show()
            }
        })

    }
}
