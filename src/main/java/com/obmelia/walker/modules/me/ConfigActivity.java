/*
 * Shows the ad configuration string stored by HBAdConfigManager as indented JSON. When the string
 * is null or empty, the text view keeps whatever the layout defines.
 */
package com.obmelia.walker.modules.me;

import android.os.Bundle;
import android.widget.TextView;

import com.obmelia.walker.BaseActivity;
import com.obmelia.walker.R;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.prinotec.cnadunion.HBAdConfigManager;

public final class ConfigActivity extends BaseActivity {
    /**
     * Parses the text into a tree and serialises it again with pretty printing. The input must be
     * valid JSON, because JsonParser.parseString throws JsonSyntaxException otherwise.
     */
    private final String jsonFormatter(String json) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hb_config);
        String downloadConfigString = HBAdConfigManager.INSTANCE.getDownloadConfigString(this);
        if (downloadConfigString != null && downloadConfigString.length() != 0) {
            TextView textView = findViewById(R.id.configText);
            textView.setText(jsonFormatter(downloadConfigString));
        }
    }
}
