/*
 * Hosts a web portal in one full-screen WebView, with a thin native bar above it and a native
 * overlay for picking which portal section (a "door") to open. Launch and new intents go through
 * start, which loads a portal link directly, loads the remembered door's URL, or shows the chooser
 * on first run. Links inside the portal stay in the WebView, and other links go to outside apps
 * through inApp and openOutside. A repeating probe, posted in onResume and removed in onPause,
 * asks the page whether a password field is showing and expands or collapses the bar to match.
 * doUpdateVisitedHistory keeps the bar's label and currentDoor in step with the URL path, and the
 * chosen door is kept in private shared preferences so later launches skip the chooser.
 */
package com.elmetro.apex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * One screen. One door. The portal fills it.
 */
public class MainActivity extends ComponentActivity {

    /**
     * Only https links to this host under /portal count as inside the app (see inApp).
     */
    private static final String HOST = "app.vendor.example";
    /**
     * Used both as the intent extra name and as the shared-preferences key for the chosen door.
     */
    private static final String DOOR = "door";
    /**
     * Base for every door URL built by urlFor.
     */
    private static final String HOME = "https://app.vendor.example/portal/";

    private WebView web;
    private android.widget.FrameLayout root;
    private android.widget.LinearLayout column;
    private android.widget.LinearLayout bar;
    private TextView where;
    private TextView change;
    private View grab;
    private View doorChooser;
    /**
     * True when the chooser was opened from the bar to switch doors. False on first run, where
     * Back closes the app instead of returning to a portal with no door chosen.
     */
    private boolean chooserCancelable;
    /**
     * Set by showWhere from the URL path. It is null for paths with no chooser button, so no
     * button is marked as the current one.
     */
    private String currentDoor;
    /**
     * Stays null when the debug nocache extra is given, and each use checks for that.
     */
    private PortalCache cache;
    private boolean debuggable;

    /**
     * Colours as ARGB ints, all fully opaque.
     */
    private static final int VOID = 0xFF03050A;
    private static final int INK = 0xFFE8ECF4;
    private static final int DIM = 0xFF8A94A6;
    private static final int SIGNAL = 0xFF0F8AC9;
    private static final int BUTTON = 0xFF0C70A6;

    /**
     * Holds the WebView's file-chooser callback until the activity result arrives, then is cleared
     * so a late result is ignored.
     */
    private android.webkit.ValueCallback<android.net.Uri[]> pendingFileChooser;
    private final androidx.activity.result.ActivityResultLauncher<Intent> fileChooser =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Read into a local so that a result arriving with no pending request, for example
                // after the launch failed, is dropped.
                android.webkit.ValueCallback<android.net.Uri[]> callback = pendingFileChooser;
                if (callback == null) return;
                // parseResult gives null for a cancelled result, which tells the page that no file
                // was picked.
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                        result.getResultCode(), result.getData()));
                // Cleared after answering so the next file chooser never answers this callback a
                // second time.
                pendingFileChooser = null;
            });

    // Polls the page every 1.5 s for the bar state and lets the cache check for updates.
    private final Runnable probe = new Runnable() {
        @Override public void run() {
            probeOnce();
            // cache may be null when the debug nocache extra was given.
            if (cache != null) cache.maybeCheck();
            // Reposts itself, so the loop runs until onPause removes it.
            web.postDelayed(this, 1500);
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Remote WebView debugging only in debuggable builds.
        debuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable) WebView.setWebContentsDebuggingEnabled(true); // chrome://inspect from the desktop

        // Debug-only: a "nocache" extra on the launch intent bypasses the asset cache.
        if (!debuggable || !getIntent().hasExtra("nocache")) cache = new PortalCache(this);

        // Lets content draw under the system bars; the insets listener below adds the padding
        // back.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        web = new WebView(this);
        root = new android.widget.FrameLayout(this);
        column = new android.widget.LinearLayout(this);
        column.setOrientation(android.widget.LinearLayout.VERTICAL);
        // The switch bar sits above the WebView at a fixed 36 dp, and the WebView takes the
        // remaining height through height 0 and weight 1.
        column.addView(switchBar(), new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(36)));
        // Must run after switchBar() has created where, change and grab, which setBarExpanded
        // touches.
        setBarExpanded(false); // the SPA's own bar is what people see at first
        column.addView(web, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(column, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The portal draws edge to edge, padded for the system bars and cutout.
        // The keyboard's height is added only while it is open and taller than the
        // bottom bar, so fields near the bottom stay above it.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            androidx.core.graphics.Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            androidx.core.graphics.Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Example: with a 48 px navigation bar and the keyboard closed, the bottom padding is
            // 48. With a 900 px keyboard open, it is 900.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Consumed here, so child views receive no further insets and are not padded twice.
            return WindowInsetsCompat.CONSUMED;
        });

        // Transparent, so nothing flashes behind a page that is still loading.
        web.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Lets the system autofill service fill the portal's login fields.
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning false lets the WebView load the URL itself. Returning true means the
                // URL was handed to openOutside, which may drop it.
                if (inApp(u)) return false; // navigate inside
                openOutside(u);
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
                // Runs on each history change, including in-page route changes, so the bar label
                // follows the portal's routes.
                showWhere(url);
                // The new state may still be painting, so read it a moment later.
                v.postDelayed(MainActivity.this::probeOnce, 300);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Null tells the WebView to load from the network as usual.
                return cache == null ? null : cache.intercept(r);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Subresource failures are ignored; only a failed page load replaces the view.
                if (!r.isForMainFrame()) return;

                // Offline page with a link that retries the failed address.
                String page = "<meta name=viewport content='width=device-width'>"
                        + "<body style='background:#03050a;color:#e8ecf4;font:16px sans-serif;padding:32px'>"
                        + "<h3>Can't reach Apex</h3>"
                        + "<p>Check your connection.</p>"
                        + "<p><a style='color:#6cb4ff' href='" + android.text.TextUtils.htmlEncode(r.getUrl().toString()) + "'>Try again</a></p>";
                // The failed URL is passed as the history URL so the entry keeps that address. The
                // link's href is HTML-escaped, so for example & becomes &amp;.
                v.loadDataWithBaseURL(null, page, "text/html", "utf-8", r.getUrl().toString());
            }

            @Override
            public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail d) {
                recreate(); // the portal's renderer died. Rebuild, do not crash.
                // Returning true tells the system the app handled the renderer loss, so the app
                // process is not killed.
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, android.webkit.ValueCallback<android.net.Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams params) {
                // Only one file chooser may be pending: an earlier one is answered with null.
                if (pendingFileChooser != null) pendingFileChooser.onReceiveValue(null);
                // Answered and cleared by the fileChooser result lambda.
                pendingFileChooser = filePathCallback;
                try {
                    fileChooser.launch(params.createIntent());
                    return true;
                } catch (android.content.ActivityNotFoundException e) {
                    // No app can pick files: the callback is dropped, and false tells the WebView
                    // the request was not handled.
                    pendingFileChooser = null;
                    return false;
                }
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back is handled in this order: the chooser overlay first, then WebView history,
                // then leaving the app.
                if (doorChooser != null) {
                    // Cancelling the switch is not leaving the app.
                    if (chooserCancelable) dismissChooser();
                    else finish();
                } else if (web.canGoBack()) {
                    web.goBack();
                } else {
                    finish();
                }
            }
        });

        // Restores only when a door is already saved; otherwise start runs, so an unfinished first
        // launch still shows the chooser.
        if (saved != null && prefs().contains(DOOR)) {
            // Rotation, return from background. The WebView restores itself.
            web.restoreState(saved);
        } else {
            start(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the activity's current intent so later getIntent calls see this one.
        setIntent(intent);
        // Only an intent naming a door or carrying a portal link navigates.
        if (intent.hasExtra(DOOR)
                || (intent.getData() != null && inApp(intent.getData()))) {
            start(intent);
        }
    }

    private void start(Intent intent) {
        // A door named by the intent becomes the remembered one.
        String door = intent.getStringExtra(DOOR);
        // remember ignores unknown names, so an arbitrary extra cannot change the saved door.
        if (door != null) remember(door);

        Uri uri = intent.getData();
        // A portal link wins over the saved door and closes any open chooser, even on first run
        // before a door is saved.
        if (uri != null && inApp(uri)) {
            dismissChooser();
            web.loadUrl(uri.toString());
            return;
        }

        // Example: a saved "admin" loads HOME + "admin", and nothing saved shows the
        // non-cancelable chooser.
        String chosen = prefs().getString(DOOR, null);
        if (chosen == null) {
            showChooser(false); // first run: no door chosen yet
        } else {
            dismissChooser(); // a door named while the chooser shows closes it too
            web.loadUrl(urlFor(chosen));
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("apex", MODE_PRIVATE);
    }

    private void remember(String door) {
        // Any other name returns without touching the saved choice.
        if (!door.equals("client") && !door.equals("operator") && !door.equals("admin"))
            return; // never trust the saved value with a URL we did not write
        prefs().edit().putString(DOOR, door).apply();
    }

    private static String urlFor(String door) {
        // Example: "client" gives HOME itself, and "operator" gives HOME + "operator".
        return door.equals("client") ? HOME : HOME + door;
    }

    private View switchBar() {
        bar = new android.widget.LinearLayout(this);
        bar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        bar.setGravity(android.view.Gravity.CENTER);
        bar.setBackgroundColor(0xFF0A0F18);
        bar.setPadding(dp(16), 0, dp(16), 0);
        // Tapping anywhere on the bar opens the cancelable chooser.
        bar.setOnClickListener(v -> showChooser(true));

        where = new TextView(this);
        where.setText(R.string.where_client);
        where.setTextColor(INK);
        where.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        // Width 0 with weight 1 makes the label take all the space left by the switch text and the
        // handle.
        bar.addView(where, new android.widget.LinearLayout.LayoutParams(0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        change = new TextView(this);
        change.setText(R.string.bar_switch);
        change.setTextColor(SIGNAL);
        change.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        change.setTypeface(change.getTypeface(), android.graphics.Typeface.BOLD);
        bar.addView(change);

        // Small handle shown while the bar is collapsed.
        grab = new View(this);
        android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
        pill.setCornerRadius(dp(2));
        pill.setColor(0xFF5A6578);
        grab.setBackground(pill);
        // A 44 by 4 dp pill, rounded by 2 dp, which is half its height.
        bar.addView(grab, new android.widget.LinearLayout.LayoutParams(dp(44), dp(4)));
        return bar;
    }

    private void setBarExpanded(boolean on) {
        // The label and switch text show only when expanded, and the handle only when collapsed,
        // so exactly one state is visible.
        int visible = on ? View.VISIBLE : View.GONE;
        where.setVisibility(visible);
        change.setVisibility(visible);
        grab.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    /**
     * evaluateJavascript hands back the result as a JSON string, hence the comparison with "true".
     * The !! makes the result a boolean, and any other reply collapses the bar.
     */
    private void probeOnce() {
        // The bar is expanded only while the page shows a password field.
        web.evaluateJavascript("!!document.querySelector('input[type=password]')",
                r -> setBarExpanded("true".equals(r)));
    }

    private void showWhere(String url) {
        if (url == null) return;
        Uri u = Uri.parse(url);
        String path = u.getPath();
        // URLs outside /portal leave the label and currentDoor as they were.
        if (path == null || !path.startsWith("/portal")) return;
        int line;
        // Matching is by prefix, so /portal/operator/x counts as operator, and anything else under
        // /portal falls through to client.
        if (path.startsWith("/portal/operator")) {
            line = R.string.where_operator;
            currentDoor = "operator";
        } else if (path.startsWith("/portal/admin")) {
            line = R.string.where_elmetro;
            currentDoor = "admin";
        } else if (path.startsWith("/portal/supply")) {
            line = R.string.where_supply;
            currentDoor = null; // no chooser entry for this door
        } else if (path.startsWith("/portal/leaders") || path.startsWith("/portal/prisoners")) {
            line = R.string.where_prisoners;
            currentDoor = null; // no picker button for this door yet, so no "here"
        } else {
            line = R.string.where_client;
            currentDoor = "client";
        }
        where.setText(line);
        // The description embeds the label text, so a screen reader announces the current section.
        bar.setContentDescription(getString(R.string.bar_description, getString(line)));
    }

    private void showChooser(boolean cancelable) {
        // Only one overlay exists at a time; a second call while it is shown does nothing and
        // keeps the first call's cancelability.
        if (doorChooser != null) return;
        chooserCancelable = cancelable;
        android.widget.LinearLayout col = new android.widget.LinearLayout(this);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        col.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(28), dp(32), dp(28), dp(32));

        android.widget.ImageView mark = new android.widget.ImageView(this);
        mark.setImageResource(R.drawable.apex_mark_blue);
        col.addView(mark, new android.widget.LinearLayout.LayoutParams(dp(80), dp(80)));

        // Title and explanation differ between a first choice and a switch.
        col.addView(text(cancelable ? R.string.switch_title : R.string.choose_title, INK, 22, dp(20), dp(8)));
        col.addView(text(cancelable ? R.string.switch_explain : R.string.choose_explain, DIM, 14, 0, dp(24)));

        // switching receives cancelable, so only a switch marks the current door.
        col.addView(choice(R.string.choose_client, R.string.choose_client_desc, "client", cancelable));
        col.addView(choice(R.string.choose_operator, R.string.choose_operator_desc, "operator", cancelable));

        if (cancelable) {
            // The admin door and a way out are offered only when switching.
            col.addView(choice(R.string.choose_elmetro, R.string.choose_elmetro_desc, "admin", true));
            android.widget.Button cancel = new android.widget.Button(this);
            cancel.setText(R.string.cancel);
            cancel.setAllCaps(false);
            cancel.setTextColor(DIM);
            cancel.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            cancel.setMinHeight(dp(48));
            cancel.setOnClickListener(v -> dismissChooser());
            col.addView(cancel);
        } else {
            col.addView(text(R.string.choose_hint, DIM, 13, dp(8), 0));
        }

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(VOID);
        sv.setClickable(true); // a tap must not reach the portal underneath
        sv.addView(col, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        // Added to root after column, so it draws over both the portal and the bar.
        doorChooser = sv;
        root.addView(sv, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        // The page underneath is still "on screen" for TalkBack unless removed from the tree.
        column.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    private void dismissChooser() {
        // Does nothing if no overlay is shown, which lets start call it unconditionally.
        if (doorChooser == null) return;
        root.removeView(doorChooser);
        doorChooser = null;
        // Undoes showChooser's hiding, so accessibility services see the portal again.
        column.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    private TextView text(int res, int color, int sizeSp, int top, int bottom) {
        TextView t = new TextView(this);
        t.setText(res);
        t.setTextColor(color);
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setGravity(android.view.Gravity.CENTER);
        t.setPadding(0, top, 0, bottom);
        return t;
    }

    /**
     * switching is true only when the chooser was opened from the bar.
     */
    private View choice(int title, int explain, String door, boolean switching) {
        // While switching, the door currently shown is filled and marked as "here".
        boolean here = switching && door.equals(currentDoor);
        android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
        wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.LinearLayout.LayoutParams wlp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        wlp.setMargins(0, 0, 0, dp(18));
        wrap.setLayoutParams(wlp);

        android.widget.Button b = new android.widget.Button(this);
        // When here, the door's title is formatted into R.string.here.
        b.setText(here ? getString(R.string.here, getString(title)) : getString(title));
        b.setAllCaps(false);
        b.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17);
        b.setTextColor(here ? android.graphics.Color.WHITE : INK);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setCornerRadius(dp(12));
        if (here) g.setColor(BUTTON);
        else g.setStroke(dp(2), switching ? 0xFF3A4458 : BUTTON);
        b.setBackground(g);
        b.setOnClickListener(v -> {
            // Saves first, then removes the overlay, then loads, so Back after loading walks
            // WebView history instead of reopening the chooser.
            remember(door);
            dismissChooser();
            web.loadUrl(urlFor(door));
            // The confirmation is shown only for the first choice, not for a switch.
            if (!switching)
                android.widget.Toast.makeText(this, R.string.choose_done, android.widget.Toast.LENGTH_LONG).show();
        });
        wrap.addView(b, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        wrap.addView(text(explain, DIM, 13, dp(6), 0));
        return wrap;
    }

    private int dp(int v) {
        // Truncates toward zero: at density 2.75, dp(36) is 99 px and dp(2) is 5 px.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Lets onCreate rebuild the WebView's back stack with restoreState after rotation.
        web.saveState(out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.removeCallbacks(probe); // never spin the renderer in the background
        web.onPause();
        // Writes cookies to storage so the session survives if the process is killed in the
        // background.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView before the probe is posted again.
        web.onResume();
        web.removeCallbacks(probe);    // post() alone stacks a loop per resume
        web.post(probe);
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) web.getParent()).removeView(web);
        web.destroy();
        super.onDestroy();
    }

    // ── scope ──

    private boolean inApp(Uri u) {
        // A null path is treated as empty, so it is never in scope.
        String p = u.getPath() == null ? "" : u.getPath();
        // Only /portal itself or paths below /portal/ qualify; for example, /portalx is out of
        // scope.
        boolean ours = p.equals("/portal") || p.startsWith("/portal/");
        // Example: https on the host at /portal/admin is inside, but http on that same host is
        // not.
        if ("https".equals(u.getScheme()) && HOST.equals(u.getHost())) {
            return ours;
        }
        // Debug builds also accept the emulator's host loopback over plain http.
        return debuggable && "http".equals(u.getScheme())
                && "10.0.2.2".equals(u.getHost()) && ours;
    }

    private void openOutside(Uri u) {
        String s = u.getScheme();
        // Only these four schemes go to other apps; for example, intent: or file: links are
        // dropped.
        if (!"http".equals(s) && !"https".equals(s) && !"mailto".equals(s) && !"tel".equals(s)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (android.content.ActivityNotFoundException ignored) {
            // No app handles the link; it is dropped quietly.
        }
    }
}
