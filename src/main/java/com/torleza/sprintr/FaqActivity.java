/*
 * Shows the FAQ page in a WebView with the Loading dialog up until a page finishes loading. While
 * the activity lives, its ExceptionHandler handles uncaught exceptions for the whole process.
 */
package com.torleza.sprintr;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FaqActivity extends Activity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the restart-on-crash handler for the whole process, replacing any earlier
        // default handler; onDestroy clears it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_faq);
        final Loading loading = new Loading(this);
        loading.show();
        webView = (WebView)findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Later page loads call hide again, which does nothing once the dialog has been
                // cleared.
                loading.hide();
            }
        });
        webView.loadUrl("https://help.example/support/faq.php");
    }

    @Override
    public void onDestroy() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        super.onDestroy();
    }
}
