/*
 * Robolectric tests of the portal cache that MainActivity keeps in its "cache" field, with
 * requests fed through the activity's WebViewClient. Before each test, stubs/site is copied into a
 * temporary folder, served over loopback by PortalStub, and set as "apex.portal". Tests can then
 * edit those files or stop the server to see what is fetched, what is stored under the app's
 * files/portal directory, and what is served offline. The cache updates on a thread held in
 * PortalCache.updating. settle() joins that thread by reflection so assertions see a finished
 * update. Activities here are only created, never started or resumed.
 */
package com.elmetro.apex;

import static com.elmetro.apex.MainActivityTest.HOME;
import static com.elmetro.apex.MainActivityTest.request;
import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import portalstub.PortalStub;

/** The cache's jobs, with requests sent through the activity's own WebViewClient as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class PortalCacheTest {
    /**
     * One day in milliseconds (86,400,000), used to backdate files.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    static {
        // Font hosts are answered by the portal stand-in under /<host>/<path>; no other https call
        // leaves this machine.
        try {
            // The JVM accepts this factory only once, and a second call throws an Error. Returning
            // null for any protocol other than https keeps the JDK's own handler.
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!u.getHost().startsWith("fonts.")) throw new IOException("outside call: " + u);
                    return new URL(System.getProperty("apex.portal") + "/" + u.getHost() + u.getPath()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier sandbox of this JVM.
        }
    }

    /**
     * A fresh folder for each test, removed afterwards, so edits never reach stubs/site.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    Path root;
    PortalStub stub;
    ActivityController<MainActivity> controller;

    @Before public void serve() throws IOException {
        root = temp.getRoot().toPath();
        Path site = Paths.get("stubs/site");
        // Copies each regular file to the same relative path under root, creating parent folders
        // first. The stubs/site path is resolved against the working directory.
        try (Stream<Path> all = Files.walk(site)) {
            for (Path p : (Iterable<Path>) all::iterator)
                if (Files.isRegularFile(p)) {
                    Files.createDirectories(root.resolve(site.relativize(p)).getParent());
                    Files.copy(p, root.resolve(site.relativize(p)));
                }
        }
        stub = new PortalStub(root);
        // Set before any create(), so the cache talks to this test's server.
        System.setProperty("apex.portal", stub.base());
    }

    @After public void close() {
        // The controller was only created, so it is destroyed without pausing or stopping.
        if (controller != null) controller.destroy();
        stub.stop();
    }

    MainActivity create() {
        // Keeps one activity alive at a time.
        if (controller != null) controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class, MainActivityTest.intent()).create();
        return controller.get();
    }

    static File dir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "portal");
    }

    /**
     * Reads the served copy, so expectations follow any edits the test made.
     */
    String site(String path) throws IOException {
        return Files.readString(root.resolve(path));
    }

    static String body(WebResourceResponse r) throws IOException {
        // Reads the whole stream as UTF-8, which uses the response up.
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Waits for the cache's running update, if any. */
    static void settle(MainActivity a) throws Exception {
        Field cache = MainActivity.class.getDeclaredField("cache");
        Field updating = PortalCache.class.getDeclaredField("updating");
        cache.setAccessible(true);
        updating.setAccessible(true);
        // The thread is read once, so an update started after this point is not waited for. A null
        // field means nothing is running.
        Thread t = (Thread) updating.get(cache.get(a));
        if (t != null) t.join(10_000);
    }

    /** The forced check: a subframe document request with "fresh". */
    static void check(MainActivity a) throws Exception {
        // The request itself is left to the network (null); the check it starts is the side effect
        // the caller wants.
        assertNull(request(a, HOME + "?fresh=1", false, "GET"));
        settle(a);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, which is about five seconds. It returns quietly on
        // timeout, and callers assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test public void aPortalPageIsDownloadedStoredAndServedOffline() throws Exception {
        MainActivity a = create();
        assertNotNull(request(a, HOME + "assets/shell.js", false, "GET"));
        File doc = new File(dir(), "index.html");
        // The delete succeeds only if the document was already stored by this point.
        assertTrue(doc.delete());
        // A main-frame request for any portal path is answered with the document, fetched again
        // and stored, with no-cache headers.
        WebResourceResponse r = request(a, HOME + "orders", true, "GET");
        assertEquals("text/html", r.getMimeType());
        assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));
        assertEquals(site("portal/index.html"), body(r));
        assertEquals(site("portal/index.html"), Files.readString(doc.toPath()));
        stub.stop();
        // With the server gone, the stored document still answers.
        assertEquals(site("portal/index.html"), body(request(a, HOME + "orders", true, "GET")));
        settle(a);
        assertTrue(doc.delete());
        // Once the update is over and nothing is stored, the request is left to the network.
        assertNull(request(a, HOME + "orders", true, "GET"));
    }

    @Test public void anAssetIsFetchedOnceAndAnHtmlAnswerIsNotStored() throws Exception {
        MainActivity a = create();
        WebResourceResponse r = request(a, HOME + "assets/app.js", false, "GET");
        assertEquals("text/javascript", r.getMimeType());
        // 31536000 seconds is 365 days, with an immutable response.
        assertEquals("public, max-age=31536000, immutable", r.getResponseHeaders().get("Cache-Control"));
        assertEquals(site("portal/assets/app.js"), body(r));
        int stored = dir().list().length;
        // The server answers a missing file with the HTML document. That answer is neither served
        // nor stored, so the file count stays the same.
        assertNull(request(a, HOME + "assets/missing.js", false, "GET"));
        assertEquals(stored, dir().list().length);
        stub.stop();
        assertEquals(site("portal/assets/app.js"), body(request(a, HOME + "assets/app.js", false, "GET")));
    }

    @Test public void aCachedImageIsServedAndAnUncachedOneIsNot() throws Exception {
        MainActivity a = create();
        // The image is not served before any check has run.
        assertNull(request(a, HOME + "logo.png", false, "GET"));
        check(a);
        WebResourceResponse r = request(a, HOME + "logo.png", false, "GET");
        assertEquals("image/png", r.getMimeType());
        assertArrayEquals(Files.readAllBytes(root.resolve("portal/logo.png")), r.getData().readAllBytes());
        assertNull(request(a, HOME + "other.png", false, "GET"));
    }

    @Test public void fontCssIsKeptWithCorsAndRefetchedAfterAWeek() throws Exception {
        Path css = root.resolve("fonts.googleapis.com/css2");
        Files.createDirectories(css.getParent());
        // Written where the URL handler sends the font host's css2 path.
        Files.writeString(css, "@font-face { font-family: Inter; }");
        String url = "https://fonts.googleapis.com/css2?family=Inter";
        MainActivity a = create();
        WebResourceResponse r = request(a, url, false, "GET");
        assertEquals("text/css", r.getMimeType());
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals(site("fonts.googleapis.com/css2"), body(r));

        Files.writeString(css, "@font-face { font-family: Newer; }");
        // The changed source is not seen; the stored copy is served.
        assertTrue(body(request(a, url, false, "GET")).contains("Inter"));
        for (File f : dir().listFiles())
            if (f.getName().startsWith("x-")) f.setLastModified(System.currentTimeMillis() - 8 * DAY);
        assertTrue(body(request(a, url, false, "GET")).contains("Newer"));
        stub.stop();
        // The refetched copy was stored, so it still answers offline.
        assertTrue(body(request(a, url, false, "GET")).contains("Newer"));
    }

    @Test public void aChangedPortalIsFetchedWholeBeforeItsDocumentIsReplaced() throws Exception {
        Path doc = root.resolve("portal/index.html");
        String page = Files.readString(doc);
        // Adds an external beacon script to the served document. The test later expects the stored
        // document to equal the unedited page, so that script element is not kept.
        Files.writeString(doc, page.replace("</body>", "<script defer src='https://static.cloudflareinsights.com/"
                + "beacon.min.js' data-cf-beacon='{}'></script></body>"));
        Path theme = root.resolve("portal/assets/theme.css");
        String themeCss = Files.readString(theme);
        // With one asset missing, the first check must not replace the document.
        Files.delete(theme);
        MainActivity a = create();
        check(a);
        // The document served after the incomplete check still references shell.js.
        assertTrue(body(request(a, HOME, true, "GET")).contains("shell.js"));

        Files.writeString(theme, themeCss);
        check(a);
        // Once every asset can be fetched, the check stores the document.
        assertEquals(page, Files.readString(new File(dir(), "index.html").toPath()));
        stub.stop();
        assertEquals(page, body(request(a, HOME + "orders", true, "GET")));
        for (String asset : new String[] {"app.css", "theme.css", "app.js"})
            assertEquals(site("portal/assets/" + asset), body(request(a, HOME + "assets/" + asset, false, "GET")));
        assertNotNull(request(a, HOME + "logo.png", false, "GET"));
    }

    @Test public void aNewInstallServesTheBundledShellAndKeepsANewerDocument() throws Exception {
        stub.stop();
        MainActivity a = create();
        String bundled = new String(a.getAssets().open("portal/index.html").readAllBytes(), StandardCharsets.UTF_8);
        // With no server and nothing stored, the shell bundled in the app's assets answers the
        // document and its script.
        assertEquals(bundled, body(request(a, HOME, true, "GET")));
        assertEquals(new String(a.getAssets().open("portal/assets/shell.js").readAllBytes(), StandardCharsets.UTF_8),
                body(request(a, HOME + "assets/shell.js", false, "GET")));

        Files.writeString(new File(dir(), "index.html").toPath(), "<p>newer");
        a = create();
        // A stored document is served instead of the bundled one on the next create.
        assertEquals("<p>newer", body(request(a, HOME, true, "GET")));
    }

    @Test public void startPrunesTempAndUnusedFilesButKeepsTheDocument() throws Exception {
        File d = dir();
        d.mkdirs();
        long now = System.currentTimeMillis();
        File tempFile = new File(d, "t-1"), unused = new File(d, "a-unused"), doc = new File(d, "index.html");
        File used = new File(d, "a-used"), big = new File(d, "a-big");
        for (File f : new File[] {tempFile, unused, doc, used}) Files.writeString(f.toPath(), "x");
        // A sparse file of 61 MiB (63,963,136 bytes) dated ten days back.
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) { r.setLength(61L * 1024 * 1024); }
        // The temp file is two minutes old, the unused file 31 days, and the document 40 days; the
        // used file keeps the current time.
        tempFile.setLastModified(now - 120_000);
        unused.setLastModified(now - 31 * DAY);
        doc.setLastModified(now - 40 * DAY);
        big.setLastModified(now - 10 * DAY);
        create();
        // Pruning runs in the background after create, so the test waits for the deletions.
        await(() -> !tempFile.exists() && !unused.exists() && !big.exists());
        assertFalse(tempFile.exists());
        assertFalse(unused.exists());
        assertFalse(big.exists());
        // The document survives even though it is the oldest file.
        assertTrue(doc.exists());
        assertTrue(used.exists());
    }

    @Test public void onlyHttpsGetsToThePortalHostAreServed() throws Exception {
        MainActivity a = create();
        assertNotNull(request(a, HOME + "assets/shell.js", false, "GET"));
        // A POST, a plain http URL and another host each get null, so they go to the network as
        // they are.
        assertNull(request(a, HOME + "assets/shell.js", false, "POST"));
        assertNull(request(a, "http://app.vendor.example/portal/assets/shell.js", false, "GET"));
        assertNull(request(a, "https://example.org/portal/assets/shell.js", false, "GET"));
    }
}
