/*
 * Login screen that offers phone-number or WeChat login and waits for either one to finish. The
 * activity stays subscribed to the default EventBus from onCreate to onDestroy. When a LoginEvent
 * arrives, whichever path produced it, the activity opens MainActivity and closes itself.
 */
package com.obmelia.walker.modules.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obmelia.walker.BaseActivity;
import com.obmelia.walker.MainActivity;
import com.obmelia.walker.R;
import com.obmelia.walker.common.LoginEvent;
import com.obmelia.walker.common.SingleTopIntent;
import com.obmelia.walker.wxapi.WXManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public final class LoginPathChooseActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_choose);
        TextView textView = findViewById(R.id.toolbarTitle);
        textView.setText("登录");
        findViewById(R.id.toolbarBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LoginPathChooseActivity.this.finish();
            }
        });
        // Registering here pairs with unregistering in onDestroy. The bus keeps a reference to
        // every subscriber, so dropping either call leaks the activity or misses the event.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN mode delivers on the UI thread, so starting an activity here is allowed even if the
     * event was posted from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onLoginEvent(LoginEvent event) {
        startActivity(new SingleTopIntent(this, MainActivity.class));
        // Finishing removes this chooser from the back stack, so Back from MainActivity does not
        // return to it.
        finish();
    }

    public final void onPhoneNumLoginButtonClicked(View view) {
        startActivity(new SingleTopIntent(this, PhoneNumOperationActivity.class));
    }

    /**
     * Only hands off to WXManager, and the screen stays open; it closes later through
     * onLoginEvent.
     */
    public final void onWeixinLoginButtonClicked(View view) {
        WXManager.INSTANCE.tryToLogin(this);
    }
}
