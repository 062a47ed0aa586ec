/*
 * Builds a bold title view and a plain message view for each pair from the "titles" and "messages"
 * extras and stacks them in help_tips. finish is overridden so that every way of closing records
 * the help as shown.
 */
package com.miverex.wso2.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miverex.wso2.R;
import com.miverex.wso2.uitls.LocalDataManager;

/**
 * Lists the first-run tips that HomeFeedFragment hands on. Closing it, by the button or Back, stores
 * that the tips were shown.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(R.string.title_help);

        String[] titles = getIntent().getStringArrayExtra("titles");
        String[] messages = getIntent().getStringArrayExtra("messages");
        LinearLayout tips = (LinearLayout) findViewById(R.id.help_tips);
        // Titles and messages are paired by index.
        for (int i = 0; i < titles.length && i < messages.length; i++) {
            // With 3 titles and 2 messages, two pairs are shown and the third title is dropped.
            TextView title = new TextView(this);
            title.setText(titles[i]);
            title.setTypeface(null, Typeface.BOLD);
            // 24 px above and 8 px below set each title apart from the tip before it.
            title.setPadding(0, 24, 0, 8);
            tips.addView(title);
            TextView message = new TextView(this);
            message.setText(messages[i]);
            tips.addView(message);
        }
    }

    public void closeButtonClicked(View view) {
        finish();
    }

    @Override
    public void finish() {
        // Overriding finish rather than onBackPressed covers the button and Back together, since
        // both end here.
        LocalDataManager.saveDidShowHelp(true);
        super.finish();
    }
}
