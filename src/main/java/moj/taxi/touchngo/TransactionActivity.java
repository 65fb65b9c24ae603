/*
 * Activity that only sets its layout on creation. It also declares a WebView field and a
 * WebViewClient subclass that logs each finished page URL and then runs the default handling.
 */
package moj.taxi.touchngo;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class TransactionActivity extends AppCompatActivity {
    private WebView transactionWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
    }

    public class internalWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("VMK","onPageFinished: "+url);
            super.onPageFinished(view,url);
        }
    }


}
