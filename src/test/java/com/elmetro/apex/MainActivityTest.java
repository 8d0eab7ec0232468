/*
 * Robolectric tests that drive MainActivity through its real lifecycle with an ActivityController
 * and check four things: what shows on screen, which URL the WebView loaded, which door is stored
 * in the "apex" shared preferences, and which intents leave the app. Static helpers walk the view
 * tree from the window's decor view, and they reach the activity's WebViewClient and
 * WebChromeClient through ShadowWebView to play the WebView's part. The helpers are static so
 * PortalCacheTest and Start can reuse them. Each launch stores its controller in a field, and the
 * @After hook tears that controller down.
 */
package com.elmetro.apex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * XML namespace for reading the android:name and android:value attributes of the shortcut
     * extras.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Every expected load URL is built from this root: the client door loads it as it stands, and
     * each other door appends its name.
     */
    static final String HOME = "https://app.vendor.example/portal/";
    /**
     * Holds the most recently launched controller, or null if the test never launched one.
     */
    ActivityController<MainActivity> controller;

    /**
     * Runs before each test, so the setting is already in place when any activity in the test is
     * built.
     */
    @Before public void noNetwork() {
        // The probe's update check goes to a closed loopback port, never outside.
        System.setProperty("apex.portal", "http://127.0.0.1:9");
    }

    @After public void close() {
        // Finishes the lifecycle begun by setup(). Tests that relaunch destroy the earlier
        // controller themselves, because launch() overwrites this field and only the last
        // controller is closed here.
        if (controller != null) controller.pause().stop().destroy();
    }

    MainActivity launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, and idling the main looper
        // then runs any work posted during startup before the test asserts.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static Intent intent() {
        // An explicit intent for MainActivity with nothing on it; tests add a "door" extra or a
        // data URI as needed.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static void save(String door) {
        // Uses the same file and key that saved() reads. commit() writes synchronously, so the
        // very next launch already sees the door.
        RuntimeEnvironment.getApplication().getSharedPreferences("apex", Context.MODE_PRIVATE)
                .edit().putString("door", door).commit();
    }

    static String saved() {
        // Returns null when no door has been stored; tests use this to show that a link launch
        // saves nothing.
        return RuntimeEnvironment.getApplication().getSharedPreferences("apex", Context.MODE_PRIVATE)
                .getString("door", null);
    }

    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        // Depth-first, parent before children, appending to out and returning it.
        if (type.isInstance(v)) out.add(type.cast(v));
        // Does not descend into a WebView even though it is a ViewGroup, so only the activity's
        // own views are collected.
        if (v instanceof ViewGroup && !(v instanceof WebView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        // isShown() is true only when the view and every ancestor are visible and attached, so a
        // hidden chooser or a collapsed bar label is left out.
        for (TextView t : find(a.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (t.isShown()) out.add(t.getText().toString());
        return out;
    }

    static WebView web(Activity a) {
        // Takes the first WebView found and throws if the tree has none.
        return find(a.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
    }

    static String loaded(Activity a) {
        // The last URL given to loadUrl as recorded by the shadow, or null when nothing was loaded
        // yet.
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static Button button(Activity a, int res) {
        // Matches by prefix because the current door's button shows its label wrapped in the
        // "here" format (see the switch chooser test); returns null when no such button exists,
        // which tests use to tell that a chooser is closed.
        String label = a.getString(res);
        for (Button b : find(a.getWindow().getDecorView(), Button.class, new ArrayList<>()))
            if (b.getText().toString().startsWith(label)) return b;
        return null;
    }

    static ViewGroup bar(Activity a) {
        // The bar is taken as the first child of the WebView's parent; the probe test reads its
        // first three children as separate parts.
        return (ViewGroup) ((ViewGroup) web(a).getParent()).getChildAt(0);
    }

    /** Plays the WebView's part: a history update as a page load would give. */
    static void history(Activity a, String url) {
        // isReload is false, as after a fresh navigation.
        shadowOf(web(a)).getWebViewClient().doUpdateVisitedHistory(web(a), url, false);
    }

    static WebResourceRequest req(String url, boolean mainFrame, String method) {
        // A minimal request: never a redirect, never a gesture, and each call returns a new empty
        // header map.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    static WebResourceResponse request(Activity a, String url, boolean mainFrame, String method) {
        // A null answer means the client leaves the request to the network. PortalCacheTest and
        // Start call this too.
        return shadowOf(web(a)).getWebViewClient().shouldInterceptRequest(web(a), req(url, mainFrame, method));
    }

    @Test public void firstLaunchShowsTheChooserAndBackCloses() {
        MainActivity a = launch(intent());
        List<String> shown = texts(a);
        assertTrue(shown.contains(a.getString(R.string.choose_title)));
        assertTrue(shown.contains(a.getString(R.string.choose_explain)));
        assertTrue(shown.contains(a.getString(R.string.choose_client)));
        assertTrue(shown.contains(a.getString(R.string.choose_operator)));
        assertTrue(shown.contains(a.getString(R.string.choose_hint)));
        // The first-run chooser offers only the client and operator buttons; the third door's
        // button appears only in the switch chooser.
        assertNull(button(a, R.string.choose_elmetro));
        assertEquals("Welcome to Apex", a.getString(R.string.choose_title));
        // With the chooser as the only thing on screen, back finishes the activity instead of only
        // closing the chooser.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void choosingOperatorSavesLoadsAndIsRememberedAtTheNextLaunch() {
        MainActivity a = launch(intent());
        button(a, R.string.choose_operator).performClick();
        assertEquals("operator", saved());
        assertFalse(texts(a).contains(a.getString(R.string.choose_title)));
        assertEquals(HOME + "operator", loaded(a));
        assertEquals(a.getString(R.string.choose_done), ShadowToast.getTextOfLatestToast());
        // After the full teardown, the relaunch must get the door from preferences alone, with no
        // chooser shown.
        controller.pause().stop().destroy();
        a = launch(intent());
        assertEquals(HOME + "operator", loaded(a));
        assertNull(button(a, R.string.choose_client));
    }

    @Test public void aDoorExtraIsSavedAndLoadedAndEachShortcutNamesOne() throws Exception {
        MainActivity a = launch(intent().putExtra("door", "admin"));
        assertEquals(HOME + "admin", loaded(a));
        assertEquals("admin", saved());
        controller.pause().stop().destroy();
        // An unknown door value is ignored, and the door saved before it stays.
        launch(intent().putExtra("door", "nonsense"));
        assertEquals("admin", saved());

        // Reads the shortcut definitions from the packaged XML. Each extra must be named "door",
        // and each value must be accepted by a fresh launch.
        XmlResourceParser x = a.getResources().getXml(R.xml.shortcuts);
        List<String> doors = new ArrayList<>();
        // Walks every pull-parser event until END_DOCUMENT and looks only at start tags named
        // "extra".
        for (int e = x.next(); e != XmlPullParser.END_DOCUMENT; e = x.next())
            if (e == XmlPullParser.START_TAG && x.getName().equals("extra")) {
                assertEquals("door", x.getAttributeValue(ANDROID, "name"));
                doors.add(x.getAttributeValue(ANDROID, "value"));
            }
        assertEquals(3, doors.size());
        for (String door : doors) {
            controller.pause().stop().destroy();
            a = launch(intent().putExtra("door", door));
            assertEquals(door, saved());
            // Example: "operator" expects HOME + "operator", while "client" expects HOME itself.
            assertEquals(door.equals("client") ? HOME : HOME + door, loaded(a));
        }
    }

    @Test public void aPortalLinkLoadsAtLaunchOrAsANewIntentAndClosesTheChooser() {
        String link = HOME + "orders";
        MainActivity a = launch(intent().setData(Uri.parse(link)));
        assertEquals(link, loaded(a));
        assertNull(button(a, R.string.choose_client));
        controller.pause().stop().destroy();

        a = launch(intent());
        // A link on another host and then an intent with no data must both leave the open chooser
        // alone and load nothing.
        controller.newIntent(intent().setData(Uri.parse("https://example.org/portal/x")));
        controller.newIntent(intent());
        assertNull(loaded(a));
        assertNotNull(button(a, R.string.choose_client));
        controller.newIntent(intent().setData(Uri.parse(link)));
        assertEquals(link, loaded(a));
        assertNull(button(a, R.string.choose_client));
        // Opening a portal link never stores a door.
        assertNull(saved());
    }

    @Test public void theBarOpensTheSwitchChooserThatCancelsAndSwitchesQuietly() {
        save("operator");
        MainActivity a = launch(intent());
        // Gives the activity a current page under the operator path before the bar is tapped.
        history(a, HOME + "operator");
        bar(a).performClick();
        List<String> shown = texts(a);
        assertTrue(shown.contains(a.getString(R.string.switch_title)));
        assertTrue(shown.contains(a.getString(R.string.switch_explain)));
        // The current door's button reads as the "here" format wrapped around its label, while the
        // other door's button shows the plain label.
        assertEquals(a.getString(R.string.here, a.getString(R.string.choose_operator)),
                button(a, R.string.choose_operator).getText().toString());
        assertEquals(a.getString(R.string.choose_client), button(a, R.string.choose_client).getText().toString());
        assertNotNull(button(a, R.string.choose_elmetro));
        button(a, R.string.cancel).performClick();
        assertNull(button(a, R.string.choose_client));

        bar(a).performClick();
        // Back closes the switch chooser and must not finish the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertNull(button(a, R.string.choose_client));
        assertFalse(a.isFinishing());

        bar(a).performClick();
        button(a, R.string.choose_client).performClick();
        assertEquals(HOME, loaded(a));
        assertEquals("client", saved());
        // Unlike the first-run choice, switching doors shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test public void theBarLabelFollowsThePath() {
        save("client");
        MainActivity a = launch(intent());
        // Each pair is a path under HOME and the name of the label resource expected for it. Both
        // "prisoners" and "leaders/1" expect the same label, and the empty path expects the client
        // label.
        String[][] cases = {{"admin/x", "where_elmetro"}, {"supply", "where_supply"},
                {"prisoners", "where_prisoners"}, {"leaders/1", "where_prisoners"},
                {"operator", "where_operator"}, {"", "where_client"}};
        for (String[] c : cases) {
            history(a, HOME + c[0]);
            // getIdentifier returns 0 for an unknown name, and getString would then throw, so each
            // name here must exist as a string resource.
            String label = a.getString(a.getResources().getIdentifier(c[1], "string", a.getPackageName()));
            assertEquals(label, ((TextView) bar(a).getChildAt(0)).getText().toString());
            assertEquals(a.getString(R.string.bar_description, label), bar(a).getContentDescription());
        }
        // A page off the portal falls back to the client label.
        history(a, "https://example.org/elsewhere");
        assertEquals(a.getString(R.string.where_client), ((TextView) bar(a).getChildAt(0)).getText().toString());
    }

    @Test public void theProbeExpandsTheBarOnlyForAPasswordFieldAndStopsOnPause() {
        save("client");
        MainActivity a = launch(intent());
        // Keeps the callback of the probe script evaluated at launch, so the test can answer it
        // directly.
        ValueCallback<String> answer = shadowOf(web(a)).getLastEvaluatedJavascriptCallback();
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("input[type=password]"));
        answer.onReceiveValue("true");
        // A "true" answer means the page has a password field. The test expects children 0 and 1
        // shown and child 2 hidden in that case.
        assertEquals(View.VISIBLE, bar(a).getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, bar(a).getChildAt(1).getVisibility());
        assertEquals(View.GONE, bar(a).getChildAt(2).getVisibility());
        // Each value is tried from the expanded state, which the "true" before it sets up, so
        // "false" and null are each shown to collapse the bar on their own.
        for (String r : new String[] {"false", null}) {
            answer.onReceiveValue("true");
            answer.onReceiveValue(r);
            assertEquals(View.GONE, bar(a).getChildAt(0).getVisibility());
            assertEquals(View.GONE, bar(a).getChildAt(1).getVisibility());
            assertEquals(View.VISIBLE, bar(a).getChildAt(2).getVisibility());
        }

        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Advancing the main looper's clock runs any delayed tasks due within it. A different
        // callback afterwards shows the probe was evaluated again.
        main.idleFor(Duration.ofMillis(1600));
        ValueCallback<String> again = shadowOf(web(a)).getLastEvaluatedJavascriptCallback();
        assertNotSame(answer, again);
        controller.pause();
        main.idleFor(Duration.ofSeconds(5));
        // While paused, five further seconds bring no new evaluation.
        assertSame(again, shadowOf(web(a)).getLastEvaluatedJavascriptCallback());
        // Puts the activity back in the resumed state, so close() pauses it as after every other
        // test.
        controller.resume();
    }

    @Test public void portalLinksStayAndOnlyWebMailAndPhoneLinksLeave() {
        save("client");
        MainActivity a = launch(intent());
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        ShadowApplication app = shadowOf(a.getApplication());
        // False means the WebView loads a portal link itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web(a), req(HOME + "x", true, "GET")));
        assertNull(app.getNextStartedActivity());
        for (String link : new String[] {"https://example.org", "mailto:a@example.org", "tel:+100"}) {
            // Web, mail and phone links are claimed (true) and handed to another app with
            // ACTION_VIEW and the link as data.
            assertTrue(client.shouldOverrideUrlLoading(web(a), req(link, true, "GET")));
            Intent out = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(link, out.getDataString());
        }
        for (String link : new String[] {"intent://x#Intent;end", "file:///sdcard/a"}) {
            // intent: and file: links are claimed too, so the WebView does not load them, but
            // nothing is started for them.
            assertTrue(client.shouldOverrideUrlLoading(web(a), req(link, true, "GET")));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test public void backClosesTheChooserThenWalksHistoryThenLeaves() {
        save("client");
        MainActivity a = launch(intent());
        // The shadow reports whatever history state the test sets; each back press is then checked
        // in turn.
        shadowOf(web(a)).setCanGoBack(true);
        bar(a).performClick();
        a.getOnBackPressedDispatcher().onBackPressed();
        assertNull(button(a, R.string.choose_client));
        // The first back press only closes the chooser; goBack is not called.
        assertEquals(0, shadowOf(web(a)).getGoBackInvocations());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test public void aFileInputGetsThePickedFileOnceAndAnEarlierRequestGetsNull() {
        save("client");
        MainActivity a = launch(intent());
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        List<Object> first = new ArrayList<>(), second = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web(a), v -> first.add(v), new Params()));
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        // A second chooser request arrives while the first is still pending.
        assertTrue(chrome.onShowFileChooser(web(a), v -> second.add(v), new Params()));
        // The pending first callback must have been answered exactly once, with null.
        assertEquals(Collections.singletonList(null), first);
        asked = shadowOf(a).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://files/1");
        // Results are matched to the started intent. The Uri array is built by
        // ShadowFileChooserParams from the returned data.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A second, cancelled result for the same intent must not reach the callback again, so
        // second stays at one entry.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[] {picked}, (Uri[]) second.get(0));

        assertTrue(chrome.onShowFileChooser(web(a), v -> first.add(v), new Params()));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancel gives the third request's callback null, added to first after the earlier null.
        assertEquals(Arrays.asList(null, null), first);
    }

    /**
     * Minimal chooser parameters. createIntent yields the ACTION_GET_CONTENT intent for any type
     * that the test expects the activity to start.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    @Test public void aFailedPageShowsTheOfflinePageAndSubresourceErrorsDoNothing() {
        save("client");
        MainActivity a = launch(intent());
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // An error on a subresource does not replace the page; the error detail is null throughout
        // this test.
        client.onReceivedError(web(a), req(HOME + "logo.png", false, "GET"), null);
        assertNull(shadowOf(web(a)).getLastLoadDataWithBaseURL());
        String failed = HOME + "orders?a=1&b=<2>";
        client.onReceivedError(web(a), req(failed, true, "GET"), null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web(a)).getLastLoadDataWithBaseURL();
        // The offline page is loaded with the failed URL as its history URL.
        assertEquals(Uri.parse(failed).toString(), page.historyUrl);
        // The retry link carries the failed URL HTML-escaped: "&" becomes "&amp;", "<" becomes
        // "&lt;" and ">" becomes "&gt;".
        assertTrue(page.data.contains("href='" + HOME + "orders?a=1&amp;b=&lt;2&gt;'>Try again</a>"));
    }

    @Test public void aLostRendererRecreatesAndASavedDoorRestores() {
        save("operator");
        MainActivity a = launch(intent());
        // True tells the WebView the loss was handled, so the app is not killed.
        assertTrue(shadowOf(web(a)).getWebViewClient().onRenderProcessGone(web(a), null));
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity b = controller.get();
        assertNotSame(a, b);
        // The recreated instance neither calls loadUrl nor shows the chooser.
        assertNull(loaded(b));
        assertNull(button(b, R.string.choose_client));
    }
}
