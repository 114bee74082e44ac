/*
 * Shows one FAQ answer: the toolbar carries the title extra, the bundled page is loaded from the
 * app's assets into the web view, and the up arrow closes the screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.widget.LollipopFixedWebView;

/**
 * One FAQ answer: the bundled page FAQ_URL (from assets/html/faq/) under the title FAQ_TITLE.
 */
public class FAQWebViewActivity extends SwipeBackBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_web_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // A missing FAQ_TITLE extra gives null here, so the toolbar shows no title.
        toolbar.setTitle(getIntent().getStringExtra("FAQ_TITLE"));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String page = getIntent().getStringExtra("FAQ_URL");
        // Without FAQ_URL nothing is loaded and the web view stays blank.
        if (page != null) {
            ((LollipopFixedWebView) findViewById(R.id.wv_faq)).loadUrl("file:///android_asset/html/faq/" + page);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes the activity; the event still goes on to the superclass,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
