/*
 * Feedback form that sends the typed text through the UserRequest Retrofit service and reports the
 * outcome with a toast. Empty input is rejected on the device before any request is made. The
 * activity finishes only when the response code equals RequestManager.REQUEST_SUCCESS_CODE. A
 * failed call and any other code both show request_error and leave the text in place, so the user
 * can send it again.
 */
package com.obmelia.walker.modules.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelia.walker.BaseActivity;
import com.obmelia.walker.R;
import com.obmelia.walker.request.BaseCallback;
import com.obmelia.walker.request.RequestManager;
import com.obmelia.walker.request.ResultData;
import com.obmelia.walker.request.UserRequest;

public final class FeedbackActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViewById(R.id.toolbarBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeedbackActivity.this.finish();
            }
        });
        TextView textView = findViewById(R.id.toolbarTitle);
        textView.setText("用户反馈");
        findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The text is read at tap time, so each tap sends whatever the field holds then.
                EditText editText = FeedbackActivity.this.findViewById(R.id.feedbackEditText);
                String feedback = editText.getText().toString();
                // isEmpty rejects only zero-length text; input made only of spaces passes and is
                // sent.
                if (TextUtils.isEmpty(feedback)) {
                    Toast.makeText(FeedbackActivity.this, "反馈内容不能为空哦~", Toast.LENGTH_LONG).show();
                } else {
                    // enqueue runs the call asynchronously. Each tap before a reply arrives sends
                    // its own request, and each reply shows its own toast.
                    RequestManager.INSTANCE.getRetrofit().create(UserRequest.class).feedback(feedback).enqueue(new BaseCallback() {
                        @Override
                        public void onResponseFailed() {
                            Toast.makeText(FeedbackActivity.this, FeedbackActivity.this.getString(R.string.request_error), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onResponseSucceed(ResultData resultData) {
                            // A response that arrives is not enough on its own: the code in
                            // ResultData decides success, and every other value is treated like a
                            // failed call.
                            if (resultData.getCode() == RequestManager.REQUEST_SUCCESS_CODE) {
                                Toast.makeText(FeedbackActivity.this, "提交成功，感谢您的宝贵建议~", Toast.LENGTH_LONG).show();
                                FeedbackActivity.this.finish();
                            } else {
                                Toast.makeText(FeedbackActivity.this, FeedbackActivity.this.getString(R.string.request_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }
}
