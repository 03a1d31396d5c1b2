/*
 * Shows the amount earned from a red packet, converted from coins to yuan and drawn with a
 * vertical orange gradient on the text. Tapping the background image dismisses the dialog.
 */
package com.obmelia.walker.modules.home.alert;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.TextPaint;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelia.walker.R;
import com.obmelia.walker.UserInfoManager;
import com.prinotec.cnframework.HBAlertDialog;

public final class RedPacketGotAlert extends HBAlertDialog {

    public final int coins;

    public RedPacketGotAlert(Context context, int coins) {
        super(context);
        this.coins = coins;
    }

    /**
     * @return coins
     */
    public final int getCoins() {
        return coins;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alert_red_packet_got);

        TextView getMoney = findViewById(R.id.getMoney);
        float textSize = getMoney.getTextSize();
        // The gradient runs from y 0 to the text size in pixels, so it covers about one line of
        // text. CLAMP keeps the end colours beyond that span.
        LinearGradient mLinearGradient = new LinearGradient(0, 0, 0, textSize,
                Color.parseColor("#FFCC82"),
                Color.parseColor("#FF9D4B"),
                Shader.TileMode.CLAMP);
        TextPaint paint = getMoney.getPaint();
        paint.setShader(mLinearGradient);
        // Divides the coins by the rate as floats and keeps one decimal: with 12,000 coins and a
        // rate of 10,000, the text reads 1.2. The default locale decides the decimal separator.
        String format = String.format("%.1f", (float) coins / UserInfoManager.INSTANCE.getRate());
        // The yuan sign is added in front of the formatted amount.
        getMoney.setText("\u00a5" + format);

        ImageView alertBg = findViewById(R.id.alertBg);
        alertBg.setOnClickListener(view -> {
            dismiss();
        });
    }
}
