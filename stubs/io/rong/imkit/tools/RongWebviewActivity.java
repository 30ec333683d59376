// Stand-in for the IM kit's RongWebviewActivity, which can't be had here: an Activity
// whose onCreate shows a WebView that loads the URL in the starting intent's "url" extra.
package io.rong.imkit.tools;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class RongWebviewActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
