/*
 * Non-cancelable dialog shown on top of the policy alert when the user declines the terms. It
 * offers one last choice: agreeing dismisses this dialog and shows a fresh PolicyAlert through the
 * host activity, while disagreeing finishes that activity. The title text is filled with the app
 * name.
 */
package com.obmelia.walker.modules.home.alert;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;

import com.obmelia.walker.R;
import com.prinotec.cnframework.HBActivity;
import com.prinotec.cnframework.HBAlertDialog;

public final class ConfirmDisagreePolicyAlert extends HBAlertDialog {

    /**
     * Kept as an HBActivity because both buttons depend on it: showDialog opens the new alert and
     * finish closes the screen.
     */
    public final HBActivity activity;

    public ConfirmDisagreePolicyAlert(HBActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_disagree_policy_confirm);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        // With back and outside taps disabled, the dialog can be left only through one of its two
        // buttons.
        setCancelable(false);

        String appName = activity.getString(R.string.app_name);

        AppCompatTextView title = findViewById(R.id.title);
        title.setText(
                activity.getString(R.string.need_agree_terms_of_service_and_privacy_policy_title, appName)
        );

        // Agreeing here closes this alert and opens a new policy alert. Consent is only recorded
        // from that alert's agree button.
        findViewById(R.id.agreeButton).setOnClickListener(view -> {
            dismiss();
            PolicyAlert policyAlert = new PolicyAlert(activity);
            activity.showDialog(policyAlert);
        });
        // Finishing the host activity also ends the policy alert beneath this dialog without
        // storing consent.
        findViewById(R.id.disagreeButton).setOnClickListener(view -> activity.finish());
    }
}
