/*
 * Builds its view in onCreate from the alert_simple layout and the texts passed to the
 * constructor, which cannot change later. The confirm listener is only read when confirm is
 * tapped, so it may be set or replaced after the alert is shown.
 */
package com.obmelia.walker.common.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obmelia.walker.R;
import com.prinotec.cnframework.HBAlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A message with a confirm button and, when a cancel text is given, a cancel button. Confirm runs the
 * listener, then both buttons close the alert.
 */
public final class SimpleAlert extends HBAlertDialog {
    private final String content;
    private final String confirmText;
    private final String cancelText;
    /**
     * A Kotlin function type so Kotlin callers can hand over a lambda; left null, confirm only
     * closes the alert.
     */
    private Function0<Unit> confirmListener;

    public SimpleAlert(Context context, String content, String confirmText) {
        // No cancel text, so the cancel button will be hidden.
        this(context, content, confirmText, null);
    }

    public SimpleAlert(Context context, String content, String confirmText, String cancelText) {
        super(context);
        this.content = content;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
    }

    public Function0<Unit> getConfirmListener() {
        return confirmListener;
    }

    public void setConfirmListener(Function0<Unit> confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_simple);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets only the layout's own background show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        ((TextView) findViewById(R.id.contentTextView)).setText(content);
        TextView confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setText(confirmText);
        confirmButton.setOnClickListener(view -> {
            if (confirmListener != null) {
                confirmListener.invoke();
            }
            dismiss();
        });
        TextView cancelButton = findViewById(R.id.cancelButton);
        // isEmpty treats null and "" alike: both hide the cancel button, which then gets no click
        // listener.
        if (TextUtils.isEmpty(cancelText)) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancelText);
            cancelButton.setOnClickListener(view -> dismiss());
        }
    }
}
