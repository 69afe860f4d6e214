/*
 * Robolectric tests that start the MainScreen activity and check its WebView setup, its back-key
 * handling, the JavaScript bridge's storage, clipboard, toast, colour and language calls, and how
 * its WebViewClient routes links. JUnit makes a new instance of the class for each test method, so
 * the field initialisers give every test a freshly set-up activity and the bridge object the page
 * sees as "Android". The last URL loaded into the WebView, read through its shadow, shows which
 * JavaScript the activity ran.
 */
package lanvevio.karteikarten;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import java.lang.reflect.Proxy;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * setup() takes the activity through create, start, resume and visible, so the start page is
     * already loaded when a test body begins.
     */
    ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class).setup();
    MainScreen activity = controller.get();
    ShadowWebView web = shadowOf(activity.webView);
    /**
     * A missing "Android" registration gives null here, which startShowsTheStartPage checks; an
     * object of another type would fail the cast while the test instance is built.
     */
    MainScreen.JavascriptBridge bridge = (MainScreen.JavascriptBridge) web.getJavascriptInterface("Android");

    @Test
    public void startShowsTheStartPage() {
        assertEquals(R.style.KX, (int) shadowOf(activity).callGetThemeResId());
        assertSame(activity.findViewById(R.id.webview), activity.webView);
        assertEquals("file:///android_asset/hallo.html", web.getLastLoadedUrl());
        assertEquals(100, activity.webView.getSettings().getTextZoom());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        assertEquals(Color.WHITE, web.getBackgroundColor());
    }

    @Test
    public void recreationRestoresThePageInsteadOfTheStartPage() {
        // Making aufgabe.html the current history entry means recreation passes only if the
        // activity restores saved state instead of loading hallo.html again.
        web.pushEntryToHistory("file:///android_asset/aufgabe.html");
        controller.recreate();
        WebView restored = controller.get().webView;
        assertEquals("file:///android_asset/aufgabe.html", restored.getUrl());
        assertEquals("file:///android_asset/aufgabe.html", shadowOf(restored).getLastLoadedUrl());
    }

    private boolean back() {
        // Calling onKeyDown directly makes the returned boolean the activity's own answer to
        // whether it consumed the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyClosesTheDialogThenAsksThePageThenLeavesTheStartPage() {
        bridge.ShowDialogAnd();
        // The first press is consumed yet loads nothing and leaves the dialog flag set; only after
        // history entries exist does the next press run CloseDialog and clear the flag.
        assertTrue(back());
        assertEquals("file:///android_asset/hallo.html", web.getLastLoadedUrl());
        assertTrue(activity.dialogOpen);
        web.pushEntryToHistory("file:///android_asset/hallo.html");
        web.pushEntryToHistory("file:///android_asset/aufgabe.html");
        assertTrue(back());
        assertEquals("javascript:CloseDialog();", web.getLastLoadedUrl());
        assertFalse(activity.dialogOpen);
        web.pushEntryToHistory("file:///android_asset/aufgabe.html");
        // With the dialog closed and aufgabe.html current, the press is passed to the page's
        // BackAction and the activity stays open.
        assertTrue(back());
        assertEquals("javascript:BackAction();", web.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        web.pushEntryToHistory("file:///android_asset/hallo.html");
        // Once hallo.html is current, back finishes the activity.
        assertTrue(back());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseRunsTheUnloadHandler() {
        controller.pause();
        assertEquals("javascript:windowUnloadFunction();", web.getLastLoadedUrl());
    }

    @Test
    public void dataIsStoredReadAndDestroyed() {
        // "leer" is what GetData returns for a missing key; "a\r\nb" is stored in the private
        // "lanvevio.karteikarten" preferences as "a\nb" and read back as "a\r\nb".
        assertEquals("leer", bridge.GetData("Vokabeln"));
        bridge.SetData("Vokabeln", "a\r\nb");
        assertEquals("a\nb", activity.getSharedPreferences("lanvevio.karteikarten", Context.MODE_PRIVATE).getString("Vokabeln", null));
        assertEquals("a\r\nb", bridge.GetData("Vokabeln"));
        bridge.DestroyData("Vokabeln");
        assertEquals("leer", bridge.GetData("Vokabeln"));
    }

    @Test
    public void toastShowsTheMessage() {
        bridge.showToast("Gespeichert");
        assertEquals("Gespeichert", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipboardCopiesAndPastes() {
        // An empty clipboard reads as an empty string, not null, and a copy carries the label
        // "flashcard exercise".
        assertEquals("", bridge.GetFromClipboard());
        assertTrue(bridge.CopyToClipboard("Haus = house"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("flashcard exercise", clipboard.getPrimaryClip().getDescription().getLabel());
        assertEquals("Haus = house", bridge.GetFromClipboard());
    }

    @Test
    public void backgroundColourIsShownAndKeptForTheNextStart() throws InterruptedException {
        bridge.setBackgroundColor(255, 0, 0);
        assertEquals(Color.RED, web.getBackgroundColor());
        // A second activity built from scratch starts red, so the colour is persisted, not just
        // applied to the first WebView.
        MainScreen next = Robolectric.buildActivity(MainScreen.class).setup().get();
        assertEquals(Color.RED, shadowOf(next.webView).getBackgroundColor());
        // Pages call the bridge on a thread of its own; the WebView is changed on the UI thread.
        Thread bridgeThread = new Thread(() -> bridge.setBackgroundColor(0, 0, 255));
        bridgeThread.start();
        bridgeThread.join();
        // The change posted from the other thread has not run until the main looper is idled, so
        // the colour is still red here.
        assertEquals(Color.RED, web.getBackgroundColor());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, web.getBackgroundColor());
    }

    @Test
    public void languageCodesFollowTheLocale() {
        // German (Austria) maps to "0", Canadian French to "2" and US English to "1".
        Locale.setDefault(new Locale("de", "AT"));
        assertEquals("0", bridge.GetLanguage());
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("2", bridge.GetLanguage());
        Locale.setDefault(Locale.US);
        assertEquals("1", bridge.GetLanguage());
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so the client may only call getUrl on
        // it; a call expecting another return type would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void mailAndWebLinksLeaveTheAppAndAssetLinksStay() {
        WebViewClient client = web.getWebViewClient();
        // mailto opens an ACTION_SENDTO activity and https opens ACTION_VIEW with the same URL,
        // while the WebView stays on the start page.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:info@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/hilfe")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/hilfe", view.getDataString());
        assertEquals("file:///android_asset/hallo.html", web.getLastLoadedUrl());
        // Asset and tel links return false, so the WebView loads them itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "file:///android_asset/aufgabe.html?name=Vokabeln"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "tel:0123456789"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With checkActivities(true), startActivity throws when nothing resolves the intent, yet
        // the mailto link is still reported as handled, so that failure does not escape
        // shouldOverrideUrlLoading.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:info@example.org"));
    }
}
