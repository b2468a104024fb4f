/*
 * Opens the login URL that ViewCardsActivity passes under memberLoginUrlTag in a WebView with
 * JavaScript enabled.
 */
package gr.obtedex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.welnenia.smartmobiles.R;

public class WebViewActivity extends AppCompatActivity {

    WebView browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String member_login_url=getIntent().getStringExtra(ViewCardsActivity.memberLoginUrlTag);
        setContentView(R.layout.activity_web_view);

        browser = findViewById(R.id.browser);
        browser.setWebViewClient(new MyBrowser());
        browser.getSettings().setJavaScriptEnabled(true);
        browser.loadUrl(member_login_url);
    }

    /**
     * Each link the page follows is loaded by this view itself. Returning true stops the WebView
     * from handling that URL any further.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url); // stay in the web view
            return true;

        }
    }

}
