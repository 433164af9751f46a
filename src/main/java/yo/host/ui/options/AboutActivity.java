/*
 * Shows the about page: onCreate records a screen view, reads the bundled HTML asset, fills its
 * build-number and device placeholders, and loads the result into a WebView. The WebView runs with
 * JavaScript on and exposes a Java object under the name javaApi. A progress dialog opens before
 * loading, and ProgressChromeClient feeds it load progress. The page can call enableDebug, which
 * flips the debug flag that SettingsActivity reads on resume to show or hide its debug entry, and
 * then closes this screen.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.AppHost;
import rs.lib.locale.Strings;
import rs.lib.ui.ViewUtil;
import rs.lib.util.ExceptionUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.DebugOptions;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sends one analytics screen view per creation, before the layout is inflated, so the view
        // is counted even when inflation fails and the screen closes.
        Tracker tracker = AppHost.getInstance().tracker;
        tracker.setScreenName("About");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        try {
            setContentView(R.layout.about_activity);
        }
        catch(UnsatisfiedLinkError e) {
            // the layout with the WebView could not be inflated, close the screen
            finish();
            return;
        }

        ViewUtil.setupRootView(this, findViewById(R.id.about_layout));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(Strings.get("About"));

        WebView webView = (WebView)findViewById(R.id.web_content);

        InputStream is = null;
        try {
            is = getAssets().open("about/about.html");
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Placeholders use the literal form <?=name?>, and each replace swaps every occurrence. If
        // the package lookup fails, the build placeholder stays in the page unchanged.
        String html = ExceptionUtil.readStreamAsString(is);
        try {
            html = html.replace("<?=buildNumber?>", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Example: model A1 by maker X gives "A1", manufacturer: "X" with the quotes included, so
        // the page receives text that is already quoted.
        String deviceRef = "\"" + Build.MODEL + "\", manufacturer: \"" + Build.MANUFACTURER + "\"";
        html = html.replace("<?=device?>", deviceRef);

        webView.setWebChromeClient(new ProgressChromeClient());

        JavaScriptBridge javaScriptBridge = new JavaScriptBridge(getApplicationContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(javaScriptBridge, "javaApi");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(Strings.get("Please wait..."));
        progressDialog.setProgress(0);
        progressDialog.show();

        webView.loadDataWithBaseURL("file:///android_asset/about/about.html", html, "text/html", "utf-8", null);
    }

    private final class JavaScriptBridge {
        public JavaScriptBridge(Context context) {

        }

        @JavascriptInterface
        public void enableDebug() {
            // Methods marked @JavascriptInterface run on a WebView background thread, so the flag
            // change is posted to the main thread. Each call inverts the current value, so calling
            // twice restores it.
            AppHost.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    DebugOptions.setEnabled(!DebugOptions.isEnabled());
                }
            });
            finish();
        }
    }

    private final class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressDialog.setProgress(newProgress);

            // Dismisses only at exactly 100; a load that never reports 100 leaves the dialog open
            // until onDestroy.
            if (newProgress == 100) {
                progressDialog.dismiss();
            }

            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    protected void onDestroy() {
       WebView webView = (WebView)findViewById(R.id.web_content);
        if(webView!=null)webView.destroy();
        // A load left before progress 100 leaves the dialog showing.
        if(progressDialog!=null)progressDialog.dismiss();
       super.onDestroy();
    }
}
