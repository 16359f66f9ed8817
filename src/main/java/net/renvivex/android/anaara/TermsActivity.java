/*
 * Shows the terms page in a WebView loaded from a fixed AnaaraHandler URL, with an up arrow that
 * simply closes the screen.
 */
package net.renvivex.android.anaara;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import net.renvivex.android.anaara.handler.AnaaraHandler;

/**
 * Shows the terms page served by the backend.
 */
public class TermsActivity extends AppCompatActivity {

    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        // The action bar is null when the theme has none; the back arrow is only set up when one
        // exists.
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        WebView termsWebView = (WebView) findViewById(R.id.terms_webview);
        // The page is loaded in onCreate and no WebView state is saved, so each new instance of
        // the screen fetches it again.
        termsWebView.loadUrl(AnaaraHandler.URL_BLINK_TERMS);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() returns to the previous screen rather than to a declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
