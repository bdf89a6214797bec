/*
 * Screen for content types that have no screen of their own. It reads the title, url and text from
 * the launch extras, shows the text, and runs ShareContentTask with this activity when the share
 * button is tapped.
 */
package com.cfw.contentactivityfactory;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.base.BaseActivity;
import com.partytonight.R;

import unnamed.ShareContentTask;

/**
 * Content screen for the types without a screen of their own: shows the title and the text, and
 * shares the content's file.
 */
public class ContentActivity extends BaseActivity {

    private static final String logTag = ContentActivity.class.getSimpleName();

    /**
     * Both fields are filled from the extras in onCreate before the share button's listener is
     * set, so a tap always finds them assigned.
     */
    public String contentUrl;
    public String sharedText;

    public static String getTag() {
        return logTag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        contentUrl = getIntent().getStringExtra("content_url");
        sharedText = getIntent().getStringExtra("shared_text");
        setTitle(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.content_text)).setText(sharedText);

        findViewById(R.id.content_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareContentTask(ContentActivity.this, ContentActivity.this).execute();
            }
        });
    }
}
