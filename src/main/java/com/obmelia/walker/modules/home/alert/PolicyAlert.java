/*
 * Non-cancelable first-run dialog that shows the terms of service, the privacy policy and
 * permission explanations, each filled with the app name. The two link texts each open
 * GeneralWebViewActivity on a bundled HTML asset and log an analytics event. Disagree stacks
 * ConfirmDisagreePolicyAlert on top and leaves this dialog open. Agree runs the optional
 * agreeListener, writes the consent flag to HBMMKV, asks PermissionManager to request permissions,
 * dismisses the dialog and logs the choice. The activity is held because the dialog uses it for
 * strings, for showing the confirmation and for the permission request.
 */
package com.obmelia.walker.modules.home.alert;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;

import com.obmelia.walker.R;
import com.obmelia.walker.common.SingleTopIntent;
import com.obmelia.walker.modules.me.GeneralWebViewActivity;
import com.obmelia.walker.modules.permission.PermissionManager;
import com.prinotec.cnframework.HBActivity;
import com.prinotec.cnframework.HBAlertDialog;
import com.prinotec.cnframework.analytics.HBAnalytics;
import com.prinotec.cnframework.mmkv.HBMMKV;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PolicyAlert
extends HBAlertDialog {

    public final HBActivity activity;
    /**
     * Null until the caller sets it after construction. A PolicyAlert created by the confirmation
     * dialog never gets one.
     */
    public Function0<Unit> agreeListener = null;

    public PolicyAlert(HBActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * @return agreeListener
     */
    public final Function0<Unit> getAgreeListener() {
        return agreeListener;
    }

    /**
     * @param agreeListener called when the user agrees to the policy
     */
    public final void setAgreeListener(Function0<Unit> agreeListener) {
        this.agreeListener = agreeListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_terms_of_service_and_privacy_policy);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Back and outside taps cannot dismiss the dialog, so the user must pick agree or disagree
        // before going on.
        setCancelable(false);

        String appName = activity.getString(R.string.app_name);

        AppCompatTextView explanationTextView = findViewById(R.id.explanation);
        explanationTextView.setText(activity.getString(R.string.terms_of_service_and_privacy_policy_explanation_desc, appName));
        AppCompatTextView importantPermissionExplanationTextView = findViewById(R.id.permissionExplanationDesc);
        // Each explanation is a format string that takes the app name as its only argument.
        importantPermissionExplanationTextView.setText(activity.getString(R.string.important_permission_explanation_desc, appName));
        AppCompatTextView locationPermissionExplanationTextView = findViewById(R.id.locationPermissionExplanation);
        locationPermissionExplanationTextView.setText(activity.getString(R.string.location_permission_explanation_content, appName));
        AppCompatTextView storagePermissionExplanationTextView = findViewById(R.id.storagePermissionExplanation);
        storagePermissionExplanationTextView.setText(activity.getString(R.string.storage_permission_explanation_content, appName));

        findViewById(R.id.termsOfServiceTextView).setOnClickListener(view -> {
            // SingleTopIntent is used so that repeated taps reuse a web view screen already on
            // top.
            Intent intent = new SingleTopIntent(getContext(), GeneralWebViewActivity.class);
            intent.putExtra(GeneralWebViewActivity.EXTRA_KEY_TITLE, getContext().getString(R.string.terms_of_service));
            // The title comes from the string resource and the page from this fixed asset path, so
            // changing the page means changing this literal.
            intent.putExtra(GeneralWebViewActivity.EXTRA_KEY_URL, "file:///android_asset/protocol.html");
            getContext().startActivity(intent);

            HBAnalytics.INSTANCE.logEvent(getContext(),"guide","policy","terms_of_service_clicked");
        });

        findViewById(R.id.privacyPolicyTextView).setOnClickListener(view -> {
            // Same flow as the terms link, with a different title and a different bundled asset
            // page.
            Intent intent = new SingleTopIntent(getContext(), GeneralWebViewActivity.class);
            intent.putExtra(GeneralWebViewActivity.EXTRA_KEY_TITLE, getContext().getString(R.string.privacy_policy));
            intent.putExtra(GeneralWebViewActivity.EXTRA_KEY_URL, "file:///android_asset/service.html");
            getContext().startActivity(intent);

            HBAnalytics.INSTANCE.logEvent(getContext(),"guide","policy","privacy_policy_clicked");
        });

        // This alert stays showing beneath the confirmation. Agreeing there closes the
        // confirmation and opens a new PolicyAlert whose agree listener starts out null, so only
        // the stored flag and the permission request follow from that path.
        findViewById(R.id.disagreeButton).setOnClickListener(view -> {
            ConfirmDisagreePolicyAlert confirmDisagreePolicyAlert = new ConfirmDisagreePolicyAlert(activity);
            activity.showDialog(confirmDisagreePolicyAlert);
            HBAnalytics.INSTANCE.logEvent(getContext(),"guide","policy","disagree");
        });
        findViewById(R.id.agreeButton).setOnClickListener(view -> {
            // The listener runs first, before the consent flag is written and before permissions
            // are requested.
            Function0<Unit> listener = getAgreeListener();
            if (listener != null) {
                listener.invoke();
            }

            // The consent flag is written under a literal key, so any code that reads it must use
            // the same string.
            HBMMKV.INSTANCE.putBoolean("MMKV_HAS_AGREED_POLICY", true);
            // Permissions are requested only after consent is stored, while this dialog is still
            // showing. It is dismissed right after.
            PermissionManager.INSTANCE.tryToRequestPermission(activity);

            dismiss();

            HBAnalytics.INSTANCE.logEvent(getContext(),"guide","policy","agree");
        });
    }
}
