/*
 * Shows a flashcard web app from bundled assets in a WebView and gives its scripts a bridge object
 * named "Android". Through the bridge, page scripts read and write string entries and the
 * background color in one private SharedPreferences file, use the clipboard, show toasts and
 * report whether a dialog is open. The activity calls back into the page with javascript: URLs: a
 * back press closes the dialog or asks the page to go back, and each pause runs the page's unload
 * function. The dialogOpen flag is set by the page through the bridge and read by the back-key
 * handler. Mailto links and links with a host go to external apps.
 */
package lanvevio.karteikarten;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

public class MainScreen extends AppCompatActivity {

    WebView webView;
    WebSettings webSettings;

    /**
     * Written from the bridge thread by ShowDialogAnd and CloseDialogAnd, and read on the UI
     * thread in onKeyDown.
     */
    Boolean dialogOpen = false;
    String text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before the layout is inflated, so the views
        // pick it up.
        setTheme(R.style.KX);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);
        webView = findViewById(R.id.webview);

        SharedPreferences settings = getApplicationContext().getSharedPreferences("lanvevio.karteikarten", Context.MODE_PRIVATE);
        // Falls back to white until the page has saved a color through setBackgroundColor.
        int backgroundColor = settings.getInt("backgroundColor", Color.WHITE);
        webView.setBackgroundColor(backgroundColor);

        webSettings = webView.getSettings();
        webSettings.setTextZoom(100);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Registered before any page loads, so scripts in the first page can already reach
        // window.Android.
        webView.addJavascriptInterface(new JavascriptBridge(this), "Android");
        webView.setWebChromeClient(new DefaultWebChromeClient());
        webView.setWebViewClient(new ExternalLinkWebViewClient());

        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setJavaScriptEnabled(true);

        // On recreation the saved WebView state is restored, which keeps the current page and its
        // history instead of returning to the start page.
        if(savedInstanceState == null) {
            webView.loadUrl("file:///android_asset/hallo.html");
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back presses are intercepted only while the WebView has history; otherwise the default
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            if(dialogOpen) {
                // The flag is cleared here, so the next back press reaches page navigation even if
                // the script never calls CloseDialogAnd.
                dialogOpen = false;
                webView.loadUrl("javascript:CloseDialog();");
            } else if(webView.getUrl().contains("hallo.html")) {
                this.finish();
            } else {
                webView.loadUrl("javascript:BackAction();");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        webView.loadUrl("javascript:windowUnloadFunction();");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate.
        webView.saveState(outState);
    }

    public class JavascriptBridge {
        Context context;

        JavascriptBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String GetData(String aufgabenname) {
            SharedPreferences settings = getApplicationContext().getSharedPreferences("lanvevio.karteikarten", Context.MODE_PRIVATE);
            // Returns "leer" for a missing key and turns stored LF line ends back into CRLF. For
            // example, "a\r\nb" is stored by SetData as "a\nb" and returned here as "a\r\nb".
            return settings.getString(aufgabenname, "leer").replace("\n", "\r\n");
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void DestroyData(String aufgabenname) {
            SharedPreferences settings = getApplicationContext().getSharedPreferences("lanvevio.karteikarten", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(aufgabenname);
            // commit writes synchronously, so the removal is done before the script continues.
            editor.commit();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void SetData(String aufgabenname, String daten) {
            // Line ends are stored as LF and converted back to CRLF by GetData.
            daten = daten.replace("\r\n", "\n");
            SharedPreferences settings = getApplicationContext().getSharedPreferences("lanvevio.karteikarten", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(aufgabenname, daten);
            editor.commit();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showToast(String message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean CopyToClipboard(String nachricht)
        {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("flashcard exercise", nachricht);
            clipboard.setPrimaryClip(clip);
            return true;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String GetFromClipboard()
        {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Returns an empty string when there is no clip and reads only the first item.
            // coerceToText also turns non-text items, such as URIs, into text.
            if (!clipboard.hasPrimaryClip()) {
                return "";
            } else {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                return item.coerceToText(getApplicationContext()).toString();
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void ShowDialogAnd()
        {
            dialogOpen = true;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void CloseDialogAnd()
        {
            dialogOpen = false;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setBackgroundColor(final int r, final int g, final int b)
        {
            // The bridge runs on its own thread, and the WebView may only be changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Color.rgb sets full alpha, so (255, 0, 0) becomes 0xFFFF0000.
                    webView.setBackgroundColor(Color.rgb(r, g, b));
                }
            });

            SharedPreferences settings = getApplicationContext().getSharedPreferences("lanvevio.karteikarten", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The same packed int is read back in onCreate the next time the activity starts.
            editor.putInt("backgroundColor", Color.rgb(r, g, b));
            editor.commit();
        }
        @JavascriptInterface
        @SuppressWarnings("unused")
        public String GetLanguage() {
            // "0" = German, "2" = French, "1" = anything else
            String lang = "1";
            // Only the language code is compared and the region is ignored, so both de_DE and
            // de_AT give "0".
            if(Locale.getDefault().getLanguage().equals("de")) {
                lang = "0";
            }
            if(Locale.getDefault().getLanguage().equals("fr")) {
                lang = "2";
            }
            return lang;
        }
    }

    /**
     * Has no overrides, so every callback keeps the behavior of WebChromeClient.
     */
    private class DefaultWebChromeClient extends WebChromeClient {

        DefaultWebChromeClient() {
        }
    }

    private class ExternalLinkWebViewClient extends WebViewClient {
        // Opens mail links and links with a host in external apps; host-less URLs stay in the WebView
        private boolean handleUrl(String url) {
            Intent intent;
            if (url.startsWith("mailto:")) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            }
            else {
                if(TextUtils.isEmpty(Uri.parse(url).getHost())) {
                    return false;
                }
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            try {
                // If no app can handle the intent, the exception is ignored; true is still
                // returned, so the WebView does not load the URL.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app handles the link; the page stays as it is.
            }
            return true;
        }

        /**
         * Used on API 24 and later; older versions call the String overload below. Both overloads
         * go through handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }
    }
}
