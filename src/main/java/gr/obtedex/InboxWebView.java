/*
 * Shows a remote inbox page in an in-app WebView with JavaScript enabled. onCreate picks the URL
 * from the launching intent: a full URL in "FROM_VIEW_CARDS" wins. Otherwise a server base passed
 * under the second key is combined with the phone number of the first stored card. With neither
 * extra, the literal "error" is loaded.
 */
package gr.obtedex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.obtedex.virtual_card.CircleList;
import gr.obtedex.virtual_card.Vcard;
import gr.welnenia.Communication.SharedPrefencesServices;
import gr.welnenia.smartmobiles.R;

public class InboxWebView extends AppCompatActivity {

    private WebView webView;
    private SharedPrefencesServices prefencesServices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_web_view);
        webView = findViewById(R.id.iboxwebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Clicked links load in this same WebView instead of being handed to another app.
                // Returning true tells the WebView that the load has been handled here.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // Delegates to the default handling, so JavaScript alerts behave as in a plain
                // WebChromeClient.
                return super.onJsAlert(view, url, message, result);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        // Used as the URL only when neither expected extra is present.
        String url ="error";

        if (getIntent().getStringExtra("FROM_VIEW_CARDS") != null) {
             url = getIntent().getStringExtra("FROM_VIEW_CARDS");

        }else if(getIntent().getStringExtra("SERVER_LOCATION_FOR_\u0399\u039d\u0392\u039f\u03a7") != null){
             String  serverLocation = getIntent().getStringExtra("SERVER_LOCATION_FOR_\u0399\u039d\u0392\u039f\u03a7");
             prefencesServices = new SharedPrefencesServices("domain", this);
             // Only one card is loaded, and get(0) takes it. This branch assumes at least one card
             // has been stored.
             CircleList<Vcard> vcards = prefencesServices.loadCircleList(1);
             url = serverLocation + vcards.get(0).getPhoneNumber();
         }

        Log.d("urlIn",url);
        openWebView(url);
    }

    public void openWebView (String url){

        webView.loadUrl(url);
    }

    /**
     * Starts a fresh MainActivity and finishes this screen, so it is removed from the back stack.
     */
    public void backButton(View view) {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

}
