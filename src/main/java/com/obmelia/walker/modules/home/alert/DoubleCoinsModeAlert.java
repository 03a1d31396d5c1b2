/*
 * Dialog about a double-coins mode with confirm, optional cancel and close buttons. closeMode
 * decides whether the cancel button is shown and wired. Each wired button runs its listener, if
 * one was given, and then dismisses the dialog. Both listeners may be null.
 */
package com.obmelia.walker.modules.home.alert;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obmelia.walker.R;
import com.prinotec.cnframework.HBAlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DoubleCoinsModeAlert
extends HBAlertDialog {

    /**
     * When true, the cancel button is made visible and given its own handler. When false, only
     * confirm is wired.
     */
    public final boolean closeMode;
    public final Function0<Unit> confirmListener;
    public final Function0<Unit> cancelListener;

    public DoubleCoinsModeAlert(
            Context context,
            boolean closeMode,
            Function0<Unit> confirmListener,
            Function0<Unit> cancelListener) {
        super(context);
        this.closeMode = closeMode;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_double_coins_mode);

        // Close dismisses without calling either listener, so the caller gets no callback on this
        // path.
        findViewById(R.id.closeButton).setOnClickListener(view -> {
            dismiss();
        });

        if (closeMode) {
            findViewById(R.id.confirmButton).setOnClickListener(view -> {
                if (confirmListener != null) {
                    // The listener runs before dismiss, while the dialog is still showing.
                    confirmListener.invoke();
                }
                dismiss();
            });
            TextView cancelButton = findViewById(R.id.cancelButton);
            // The cancel button is shown only in this branch, so the layout itself must keep it
            // hidden or unused otherwise.
            cancelButton.setVisibility(View.VISIBLE);
            findViewById(R.id.cancelButton).setOnClickListener(view -> {
                if (cancelListener != null) {
                    cancelListener.invoke();
                }
                dismiss();
            });
        } else {
            // In this mode cancelListener is never invoked, and the cancel button keeps whatever
            // visibility and behaviour the layout gives it.
            TextView confirmButton = findViewById(R.id.confirmButton);
            confirmButton.setOnClickListener(view -> {
                if (confirmListener != null) {
                    confirmListener.invoke();
                }
                dismiss();
            });
        }
    }
}
