/*
 * Loads a promotions page for one customer in an in-app WebView with JavaScript enabled. The URL
 * is the promotion server address plus a customer_id query parameter taken from the member id that
 * MainActivity passes. Links open inside the same view, and the back button returns to a fresh
 * MainActivity.
 */
package gr.obtedex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.welnenia.smartmobiles.R;

public class PromotionsWebView extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions_web_view);
        webView = findViewById(R.id.iboxwebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps clicked links inside this WebView; returning true marks the load as
                // handled.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

         // If the extra is missing, Java string concatenation appends the text "null" to the URL
         // below.
         String customerID = getIntent().getStringExtra(MainActivity.CUSTOMER_ID_TAG);
         // The id is appended without URL-encoding, so it is sent exactly as MainActivity passed
         // it.
         String myCardsUrl = getString(R.string.serverLocationForPromotion) +"?customer_id="+ customerID;

         openWebView(myCardsUrl);
    }

    public void openWebView (String url){

        webView.loadUrl(url);
    }

    public void backButton(View view) {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // Finishing removes this screen, so back navigation does not return to it.
        finish();
    }


}
