/*
 * Static screen that shows the match rules layout under a fixed title. Its toolbar back button
 * finishes the activity, and it holds no state and loads nothing.
 */
package com.obmelia.walker.modules.match;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obmelia.walker.BaseActivity;
import com.obmelia.walker.R;

public final class MatchRuleActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_rule);
        TextView textView = findViewById(R.id.toolbarTitle);
        textView.setText("比赛说明");
        findViewById(R.id.toolbarBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MatchRuleActivity.this.finish();
            }
        });
    }
}
