/*
 * Shows a full-screen WebView and loads ConfigApp.WEBPAGE only when the boolean extra is true,
 * otherwise the view stays blank. Orientation is reapplied from the shared setting on each start.
 */
package ar.com.melnodor.netioconnect;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Web screen: shows ConfigApp.WEBPAGE when opened with the boolean extra "WEBPAGE" set.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        if (getIntent().getBooleanExtra("WEBPAGE", false)) {
            web.loadUrl(ConfigApp.WEBPAGE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ConfigApp.setOrientacion(this);
    }
}
