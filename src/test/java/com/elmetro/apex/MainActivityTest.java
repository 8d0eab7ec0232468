package com.elmetro.apex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "https://app.vendor.example/portal/";
    ActivityController<MainActivity> controller;

    @Before public void noNetwork() {
        // The probe's update check goes to a closed loopback port, never outside.
        System.setProperty("apex.portal", "http://127.0.0.1:9");
    }

    @After public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static void save(String door) {
        RuntimeEnvironment.getApplication().getSharedPreferences("apex", Context.MODE_PRIVATE)
                .edit().putString("door", door).commit();
    }

    static String saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apex", Context.MODE_PRIVATE)
                .getString("door", null);
    }

    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup && !(v instanceof WebView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : find(a.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (t.isShown()) out.add(t.getText().toString());
        return out;
    }

    static WebView web(Activity a) {
        return find(a.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
    }

    static String loaded(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static Button button(Activity a, int res) {
        String label = a.getString(res);
        for (Button b : find(a.getWindow().getDecorView(), Button.class, new ArrayList<>()))
            if (b.getText().toString().startsWith(label)) return b;
        return null;
    }

    /** Plays the WebView's part: a history update as a page load would give. */
    static void history(Activity a, String url) {
        shadowOf(web(a)).getWebViewClient().doUpdateVisitedHistory(web(a), url, false);
    }

    static WebResourceRequest req(String url, boolean mainFrame, String method) {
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
        assertNull(button(a, R.string.choose_elmetro));
        assertEquals("Welcome to Apex", a.getString(R.string.choose_title));
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }
}
