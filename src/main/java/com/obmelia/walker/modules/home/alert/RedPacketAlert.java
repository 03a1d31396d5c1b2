/*
 * Red packet dialog stretched to the full screen width. Tapping the background image dismisses it
 * and then calls the listener with true. The listener is public and can be set directly or through
 * setOnClickListener.
 */
package com.obmelia.walker.modules.home.alert;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obmelia.walker.R;
import com.prinotec.cnframework.HBAlertDialog;
import com.prinotec.cnframework.utils.HBDisplayUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RedPacketAlert extends HBAlertDialog {

    public RedPacketAlert(Context context) {
        super(context);
    }

    /**
     * The only caller in this class passes true. A null listener is skipped.
     */
    public Function1<? super Boolean, Unit> listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The width is set on the window attributes before setContentView. Without a window, both
        // the width change and setAttributes are skipped.
        WindowManager.LayoutParams params = window != null ? window.getAttributes() : null;
        if (params != null) {
            params.width = HBDisplayUtil.INSTANCE.screenWidth(getContext());
        }

        if (window != null) {
            window.setAttributes(params);
        }

        setContentView(R.layout.alert_red_packet);

        ImageView alertBg = findViewById(R.id.alertBg);
        alertBg.setOnClickListener(view -> {
            // The dialog is dismissed before the listener runs, so the listener cannot rely on it
            // still showing.
            dismiss();
            if (listener != null) {
                listener.invoke(true);
            }
        });
    }

    public final void setOnClickListener(Function1<? super Boolean, Unit> listener) {
        this.listener = listener;
    }
}
