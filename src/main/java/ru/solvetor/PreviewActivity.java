package ru.solvetor;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a product's page (extra "url") inside the app, with the product's name (extra "name") as
 * the title.
 */
public class PreviewActivity extends AbstractDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, so this screen shows Up with the product name instead of the
        // drawer.
        upHome = true;
        upTitle = getIntent().getStringExtra("name");
        setContentView(R.layout.activity_preview);

        WebView preview = (WebView) findViewById(R.id.preview);
        preview.getSettings().setJavaScriptEnabled(true);
        // Links on the page open here too.
        preview.setWebViewClient(new WebViewClient());
        // The page named by the "url" extra is loaded once, when the screen is created.
        preview.loadUrl(getIntent().getStringExtra("url"));
    }
}
