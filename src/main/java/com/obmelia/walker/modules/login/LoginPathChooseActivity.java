package com.obmelia.walker.modules.login;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelia.walker.BaseActivity;
import com.obmelia.walker.MainActivity;
import com.obmelia.walker.R;
import com.obmelia.walker.common.LoginEvent;
import com.obmelia.walker.common.SingleTopIntent;
import com.obmelia.walker.wxapi.WXManager;

import e.u.d.j;

import f.a.a.c_2;
import f.a.a.m;

import org.greenrobot.eventbus.ThreadMode;

public final class LoginPathChooseActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_choose);
        TextView textView = (TextView) findViewById(R.id.toolbarTitle);
        j.b(textView, "toolbarTitle");
        textView.setText("登录");
        ((ImageView) findViewById(R.id.toolbarBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LoginPathChooseActivity.this.finish();
            }
        });
        c_2.c().o(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        c_2.c().q(this);
    }

    /**
     * Runs on the main thread. After a login by either path, it opens MainActivity and finishes
     * this chooser so Back does not return here.
     */
    @m(threadMode = ThreadMode.MAIN)
    public final void onLoginEvent(LoginEvent event) {
        j.c(event, "event");
        startActivity(new SingleTopIntent(this, MainActivity.class));
        finish();
    }

    /**
     * Opens the phone-number screen without finishing this one, so Back returns to the chooser.
     */
    public final void onPhoneNumLoginButtonClicked(View view) {
        j.c(view, "view");
        startActivity(new SingleTopIntent(this, PhoneNumOperationActivity.class));
    }

    public final void onWeixinLoginButtonClicked(View view) {
        j.c(view, "view");
        WXManager.INSTANCE.tryToLogin(this);
    }
}
