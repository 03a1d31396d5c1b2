/*
 * Dialog confirming entry into a numbered challenge. It shows the stage, the coin reward and four
 * dates counted from today: today, tomorrow at 00:00 and 23:59, and the day after at 23:59. A
 * single Calendar is changed in place, so the order of the add and read steps decides which day
 * each label shows. The coin button only dismisses the dialog.
 */
package com.obmelia.walker.modules.match;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obmelia.walker.R;
import com.prinotec.cnframework.HBAlertDialog;

import java.util.Calendar;

public final class MatchEnterSuccessAlert extends HBAlertDialog {
    /**
     * Used only in the button label; the dialog grants nothing itself.
     */
    public final int coins;
    public final String stage;

    public MatchEnterSuccessAlert(String stage, int coins, Context context) {
        super(context);
        this.stage = stage;
        this.coins = coins;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_match_enter_success);
        TextView titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText("成功报名" + this.stage + "期挑战赛");
        TextView getCoinsButton = findViewById(R.id.getCoinsButton);
        getCoinsButton.setText("报名成功 奖励" + this.coins + "金币");
        Calendar now = Calendar.getInstance();
        TextView date1 = findViewById(R.id.date1);
        // The month is zero-based, hence the +1. On
        // 31 Jan this shows 1月31日, then 2月1日 twice, then 2月2日.
        date1.setText(now.get(Calendar.MONTH) + 1 + "月" + now.get(Calendar.DAY_OF_MONTH) + "日(今天)");
        // Calendar.add carries over month and year ends. For example, 31 Dec becomes 1 Jan of the
        // next year.
        now.add(Calendar.DAY_OF_MONTH, 1);
        TextView date2 = findViewById(R.id.date2);
        date2.setText(now.get(Calendar.MONTH) + 1 + "月" + now.get(Calendar.DAY_OF_MONTH) + "日(00:00)");
        // No add before this label, so date3 names the same day as date2.
        TextView date3 = findViewById(R.id.date3);
        date3.setText(now.get(Calendar.MONTH) + 1 + "月" + now.get(Calendar.DAY_OF_MONTH) + "日(23:59)");
        now.add(Calendar.DAY_OF_MONTH, 1);
        TextView date4 = findViewById(R.id.date4);
        date4.setText(now.get(Calendar.MONTH) + 1 + "月" + now.get(Calendar.DAY_OF_MONTH) + "日(23:59)");
        // Same view as getCoinsButton above; tapping it only closes the dialog.
        findViewById(R.id.getCoinsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MatchEnterSuccessAlert.this.dismiss();
            }
        });
    }
}
