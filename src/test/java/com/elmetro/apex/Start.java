/*
 * Robolectric test used as a command-line launcher. The system properties "saved", "launch" and
 * "new" set the stored door, the launch intent and an optional second intent. It serves stubs/site
 * over loopback, runs the activity, and prints the visible texts, the bar's description, the
 * loaded URL, and what the cache answers for that URL.
 */
package com.elmetro.apex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;

import portalstub.PortalStub;

/** The start (README): runs MainActivity with the intent given on the command line and prints what shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static Intent intent(String given) {
        Intent i = MainActivityTest.intent();
        // Example: "door=operator" becomes a "door" extra of "operator". Any other non-empty text
        // becomes the data URI, and an empty string leaves the intent plain.
        if (given.startsWith("door=")) i.putExtra("door", given.substring(5));
        else if (!given.isEmpty()) i.setData(Uri.parse(given));
        return i;
    }

    @Test public void run() throws Exception {
        // Serves the files in place, not a copy.
        PortalStub stub = new PortalStub(Paths.get("stubs/site").toAbsolutePath());
        System.setProperty("apex.portal", stub.base());
        String saved = System.getProperty("saved", "");
        // Stored before the activity is built, so the launch reads it.
        if (!saved.isEmpty()) MainActivityTest.save(saved);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                intent(System.getProperty("launch", ""))).setup();
        String next = System.getProperty("new", "");
        // Delivered after setup(); the idle below runs any work either intent posted.
        if (!next.isEmpty()) c.newIntent(intent(next));
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity a = c.get();
        String url = MainActivityTest.loaded(a);
        // Replays the load as a history update so the bar label matches the loaded URL.
        if (url != null) MainActivityTest.history(a, url);
        System.out.println("shows: " + String.join(" | ", MainActivityTest.texts(a)));
        System.out.println("bar: " + ((android.view.ViewGroup) MainActivityTest.web(a).getParent())
                .getChildAt(0).getContentDescription());
        System.out.println("loaded: " + url);
        if (url != null) {
            // Asks the cache for the loaded page as a main-frame GET. A null answer means the
            // WebView would go to the network; otherwise the status, type and first body line are
            // printed.
            WebResourceResponse r = MainActivityTest.request(a, url, true, "GET");
            if (r == null) System.out.println("cache: null (network)");
            else System.out.println("cache: " + r.getStatusCode() + " " + r.getMimeType() + " "
                    + new BufferedReader(new InputStreamReader(r.getData())).readLine());
        }
        stub.stop();
    }
}
