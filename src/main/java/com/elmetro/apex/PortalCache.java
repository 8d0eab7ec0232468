package com.elmetro.apex;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Disk cache for the portal WebView.
 *
 * Serves the portal document, its assets, its images and the web fonts it
 * uses from the app's files directory. The bundled shell in the APK seeds the
 * cache; whenever the portal is visited, a throttled background task fetches
 * the document and, if it changed, pulls every piece it references before
 * replacing the cached document. Anything not covered falls through to the
 * network.
 *
 * Stored files: "a-" plus the SHA-1 of an asset path, "s-" plus the SHA-1 of
 * an image path, "x-" plus the SHA-1 of a font URL, and "index.html" for the
 * document.
 */
final class PortalCache {

    private static final String BASE = "https://app.vendor.example";
    private static final String HOST = "app.vendor.example";

    private static final long KEEP_MS = 30L * 24 * 60 * 60 * 1000; // 30 d
    private static final long CAP_BYTES = 60L * 1024 * 1024; // 60 MB
    private static final long CHECK_EVERY_MS = 300_000; // max probe rate
    private static final long RELOAD_WAIT_MS = 4_000;
    private static final long FONT_CSS_MS = 7L * 24 * 60 * 60 * 1000; // 7 d
    private static final long TEMP_MS = 60_000; // a younger temp file may be a write in progress

    private final Context context;
    private final File dir;
    /** Where downloads go: BASE, or the "apex.portal" setting that points runs at a stand-in. */
    private final String base = System.getProperty("apex.portal", BASE);
    private final AtomicBoolean checking = new AtomicBoolean();
    private volatile long lastCheck = 0;
    private volatile Thread updating;

    /**
     * firstPage is read and cleared together under the instance lock, so exactly one document
     * request counts as the first.
     */
    private boolean firstPage = true;
    private boolean seeded;

    private static final Pattern REF = Pattern.compile(
            "assets/[A-Za-z0-9_.\\-]+\\.(?:js|css|woff2?|png|svg|webp|jpe?g|json)");
    private static final Pattern STATIC = Pattern.compile(
            "[A-Za-z0-9_\\-]+\\.(?:png|svg|ico|webp|jpe?g)");

    PortalCache(Context context) {
        this.context = context.getApplicationContext();
        this.dir = new File(this.context.getFilesDir(), "portal");
        dir.mkdirs();
        // Pruning runs once per instance, on its own thread, so the constructor does not block on
        // disk work.
        new Thread(this::prune).start();
    }

    /**
     * Serves the request from the cache if it is something the portal is
     * known to send; null means "not covered, go to the network" — which is
     * also the fallback for every failure.
     */
    WebResourceResponse intercept(WebResourceRequest req) {
        Uri url = req.getUrl();
        if (!"GET".equals(req.getMethod())) return null;
        if (!"https".equals(url.getScheme())) return null;

        String host = url.getHost();
        String path = url.getPath() == null ? "" : url.getPath();
        try {
            ensureSeeded();
            if ("fonts.googleapis.com".equals(host)
                    || "fonts.gstatic.com".equals(host)) {
                return font(req);
            }
            if (!HOST.equals(host)) return null;

            // Only portal paths are handled; every other path on the host
            // passes through untouched.
            boolean isDoc = path.equals("/portal")
                    || path.equals("/portal/");
            // Only a subframe load with a "fresh" parameter forces a check. A main-frame load with
            // the same query still gets the cached document below.
            if (!req.isForMainFrame() && isDoc
                    && url.getQueryParameter("fresh") != null) {
                // A subframe load of the document with "fresh" forces an
                // unthrottled update check and goes to the network.
                checkForUpdate(true);
                return null;
            }
            if (path.startsWith("/portal/assets/")) {
                return asset(req, path);
            }
            // This matches only images directly under /portal/, not in subdirectories, and it is
            // checked before the document rule.
            if (STATIC_PATH.matcher(path).matches()) {
                return staticImage(path);
            }
            // Any main-frame path under /portal whose last segment has no dot gets the document.
            // For example, "/portal/orders" is served index.html, but "/portal/x.png" is not.
            if (req.isForMainFrame()
                    && (path.equals("/portal") || path.startsWith("/portal/"))
                    && (path.substring(path.lastIndexOf('/') + 1)
                            .indexOf('.')) < 0) {
                return document();
            }
        } catch (Exception e) {
            // Fall through to the network.
            return null;
        }
        return null;
    }

    /* ── serving ─────────────────────────────────────────────────────────── */

    private WebResourceResponse document() throws Exception {
        File file = new File(dir, "index.html");
        if (file.isFile()) {
            // Serve the cached copy. After the first page, give a running
            // update a short window to finish first.
            boolean first;
            synchronized (this) {
                first = firstPage;
                firstPage = false;
            }
            Thread t = updating;
            // The first page served by this instance never waits, so a cold start is not delayed.
            // Later loads wait up to RELOAD_WAIT_MS (4 s) for a running update, so they can pick
            // up a newly written document.
            if (!first && t != null) t.join(RELOAD_WAIT_MS);
            checkForUpdate(false);
            // The document is sent with no-cache, so the WebView asks again on every visit. That
            // keeps the update check running.
            return respond(new FileInputStream(file), "text/html", false);
        }
        // No cached document yet: fetch it.
        byte[] fresh = download("/portal/", null);
        // When there is no cached copy and the download fails, null lets the WebView load the page
        // from the network itself.
        if (fresh == null) return null;
        write(file, fresh);
        return respond(new FileInputStream(file), "text/html", false);
    }

    private WebResourceResponse asset(WebResourceRequest req, String path)
            throws Exception {
        File file = assetFile(path);
        if (file.isFile() && file.length() > 0) {
            // Touching the file marks it as recently used. prune() sorts by modification time, so
            // this keeps it from being evicted.
            file.setLastModified(System.currentTimeMillis());
            return respond(new FileInputStream(file), mimeFor(path), true);
        }
        // Not cached yet: download, store and serve it.
        byte[] fresh = download(path, req);
        if (fresh == null) return null;
        write(file, fresh);
        return respond(new FileInputStream(file), mimeFor(path), true);
    }

    /** Serves a cached portal image; null if it is not cached. */
    private WebResourceResponse staticImage(String path) throws Exception {
        File file = new File(dir, "s-" + sha1(path));
        if (file.isFile() && file.length() != 0) {
            // The touch serves the same purpose as for assets: it keeps a used image out of the
            // age and size eviction.
            file.setLastModified(System.currentTimeMillis());
            return respond(new FileInputStream(file), mimeFor(path), false);
        }
        return null;
    }

    private WebResourceResponse font(WebResourceRequest req) throws Exception {
        String url = req.getUrl().toString();
        boolean css = "fonts.googleapis.com".equals(req.getUrl().getHost());
        File file = new File(dir, "x-" + sha1(url));
        long now = System.currentTimeMillis();
        // Font files are fetched only once, while they are missing or empty. Only the CSS from
        // fonts.googleapis.com is refetched, once it is older than FONT_CSS_MS (7 days).
        if (!file.isFile() || file.length() <= 0
                || (css && now - file.lastModified() > FONT_CSS_MS)) {
            try {
                HttpURLConnection c = open(url, req);
                try {
                    // Any status other than 200 leaves the existing file untouched.
                    if (c.getResponseCode() == 200) {
                        write(file, readAll(c.getInputStream()));
                    }
                } finally {
                    c.disconnect();
                }
            } catch (IOException e) {
                // Hand out whatever we have, even stale.
            }
        }
        // An empty or missing file falls through to the network rather than serving an empty body.
        if (!file.isFile() || file.length() == 0) return null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "public, max-age=86400");
        // The page loads fonts cross-origin, so the response has to allow any origin or the
        // WebView rejects it.
        headers.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(
                css ? "text/css" : "font/woff2",
                css ? "utf-8" : null, 200, "OK", headers,
                new FileInputStream(file));
    }

    private static final Pattern STATIC_PATH = Pattern.compile(
            "/portal/[A-Za-z0-9_\\-]+\\.(?:png|svg|ico|webp|jpe?g)");

    /* ── background update ───────────────────────────────────────────────── */

    /**
     * Called whenever the portal is visited; probes and possibly updates at
     * most every five minutes, on a single background thread.
     */
    void maybeCheck() {
        checkForUpdate(false);
    }

    private void checkForUpdate(boolean force) {
        long now = System.currentTimeMillis();
        // The throttle applies only when not forced, but the compareAndSet applies always, so at
        // most one update thread runs at a time, even for a forced check. lastCheck is set only by
        // the caller that wins the flag.
        if ((!force && now - lastCheck < CHECK_EVERY_MS)
                || !checking.compareAndSet(false, true)) {
            return;
        }
        lastCheck = now;
        updating = new Thread(() -> {
            try {
                update();
            } catch (Exception e) {
                // Keep the cache as it is.
            } finally {
                updating = null;
                checking.set(false);
            }
        });
        updating.start();
    }

    /** The cheap probe first: an unchanged document costs one fetch. */
    private void update() throws Exception {
        byte[] doc = download("/portal/", null);
        if (doc == null) return;
        File docFile = new File(dir, "index.html");
        // Both sides have had the injected snippets stripped, the stored copy when it was written
        // and this copy in download(). A snippet that differs per response therefore does not
        // count as a change.
        if (docFile.isFile()
                && Arrays.equals(readAll(new FileInputStream(docFile)), doc)) {
            return; // Unchanged.
        }

        // refs() yields "/portal/assets/...", the same string intercept() hashes for the request
        // path. A fetched piece is therefore found under the URL the page asks for.
        ArrayDeque<String> queue = refs(new String(doc, StandardCharsets.UTF_8));
        Set<String> statics = new HashSet<>(
                names(STATIC, new String(doc, StandardCharsets.UTF_8)));
        Set<String> seen = new HashSet<>();
        String path;
        while ((path = queue.poll()) != null) {
            // Scripts and stylesheets can reference each other. Without the seen set, such a cycle
            // would refill the queue forever.
            if (!seen.add(path)) continue;
            File file = assetFile(path);
            byte[] body;
            if (file.isFile()) {
                body = readAll(new FileInputStream(file));
            } else {
                body = download(path, null);
                // Returning here leaves the old index.html in place. Pieces already written stay
                // under their hashed names, and because existing files are read rather than
                // fetched, the next attempt reuses them.
                if (body == null) return; // Incomplete on the server; wait it out.
                write(file, body);
            }
            // Scripts and stylesheets reference further pieces and images —
            // follow the reference chain to completion.
            if (path.endsWith(".js") || path.endsWith(".css")) {
                String text = new String(body, StandardCharsets.UTF_8);
                // The assets found here are appended, so the chain is followed breadth-first until
                // no new paths turn up.
                queue.addAll(refs(text));
                statics.addAll(names(STATIC, text));
            }
        }
        // Fetch every image name found along the way.
        for (String name : statics) {
            try {
                byte[] data = download("/portal/" + name, null);
                if (data != null) {
                    // The key "/portal/" plus the name equals the request path that staticImage()
                    // hashes.
                    write(new File(dir, "s-" + sha1("/portal/" + name)), data);
                }
            } catch (Exception e) {
                // A single failed image does not stop the update.
            }
        }
        // Document last — it makes the new pieces visible.
        write(docFile, doc);
    }

    /* ── seeds ───────────────────────────────────────────────────────────── */

    /**
     * Copies the bundled portal into the cache once per instance: missing
     * assets, images and extra files, and the document whenever the bundled
     * build is newer than the cached one.
     */
    private synchronized void ensureSeeded() throws Exception {
        if (seeded) return;
        AssetManager am = context.getAssets();
        // A missing or empty bundle still sets seeded, so the AssetManager is not listed again for
        // this instance.
        String[] bundle = am.list("portal/assets");
        if (bundle == null || bundle.length == 0) {
            // No shell in the APK: take what the cache already holds, and
            // don't ask again.
            seeded = true;
            return;
        }
        for (String name : bundle) {
            // This prefix matches the request path, so bundled assets are hit by asset().
            File target = assetFile("/portal/assets/" + name);
            if (!target.isFile()) {
                copyAsset(am, "portal/assets/" + name, target);
            }
        }
        String[] bundledStatics = am.list("portal/static");
        if (bundledStatics != null) {
            for (String name : bundledStatics) {
                // The key is built the same way as in update(), so bundled and downloaded images
                // share one name.
                File target = new File(dir, "s-" + sha1("/portal/" + name));
                if (!target.isFile()) {
                    copyAsset(am, "portal/static/" + name, target);
                }
            }
        }
        String[] bundledExt = am.list("portal/ext");
        if (bundledExt != null) {
            for (String name : bundledExt) {
                File target = new File(dir, name);
                if (!target.isFile()) {
                    copyAsset(am, "portal/ext/" + name, target);
                }
            }
        }

        File docFile = new File(dir, "index.html");
        long built = builtAt(am);
        // builtAt() returns 0 when the stamp is missing or unreadable, so a cached document with
        // any later timestamp is kept. update() writes index.html with the current time. That copy
        // outranks the bundle until an APK with a later stamp arrives. For example, a stamp of
        // 1000 against a cached file written at 5000 keeps the cached file.
        if (!docFile.isFile() || built > docFile.lastModified()) {
            // A newer document outranks whatever is cached. An APK without a
            // stamp counts as built at time zero.
            copyAsset(am, "portal/index.html", docFile);
            // Dating the copy with the build stamp makes the next comparison equal, so the same
            // bundle is not copied again.
            docFile.setLastModified(built);
        }
        seeded = true;
    }

    private static long builtAt(AssetManager am) {
        try (InputStream in = am.open("portal/BUILT")) {
            return Long.parseLong(new String(readAll(in), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static void copyAsset(AssetManager am, String asset, File target)
            throws IOException {
        write(target, readAll(am.open(asset)));
    }

    private static Set<String> names(Pattern re, String doc) {
        Set<String> out = new HashSet<>();
        Matcher m = re.matcher(doc);
        while (m.find()) out.add(m.group());
        return out;
    }

    private static ArrayDeque<String> refs(String doc) {
        ArrayDeque<String> out = new ArrayDeque<>();
        Matcher m = REF.matcher(doc);
        while (m.find()) out.add("/portal/" + m.group());
        return out;
    }

    private byte[] download(String path, WebResourceRequest req)
            throws IOException {
        HttpURLConnection c = open(base + path, req);
        try {
            if (c.getResponseCode() != 200) return null;
            // Only bytes of the expected type end up in the cache: HTML for
            // the document, anything but HTML for the rest.
            String type = c.getContentType();
            // Only the exact path "/portal/" is expected to be HTML. Any other path that answers
            // with text/html, such as an error page, is refused, so it is never stored as an
            // asset.
            boolean wantsHtml = path.equals("/portal/");
            if (type == null || type.toLowerCase(Locale.ROOT)
                    .contains("text/html") != wantsHtml) {
                return null;
            }
            byte[] body = readAll(c.getInputStream());
            // The Cloudflare analytics and challenge snippets injected into
            // the HTML on the server are stripped before caching.
            if (wantsHtml) {
                String html = INJECTED.matcher(
                        new String(body, StandardCharsets.UTF_8)).replaceAll("");
                return html.getBytes(StandardCharsets.UTF_8);
            }
            return body;
        } finally {
            c.disconnect();
        }
    }

    private static final Pattern INJECTED = Pattern.compile(
            "<script[^>]*cloudflareinsights[^>]*>(?:(?!</script>).)*</script>"
            + "|<script>(?:(?!</script>).)*__CF\\$cv\\$params(?:(?!</script>).)*</script>",
            Pattern.DOTALL);

    /**
     * Opens a connection, passing on the WebView's User-Agent, Accept and
     * Accept-Language headers, or a fixed User-Agent when there is no request.
     */
    private HttpURLConnection open(String url, WebResourceRequest req)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8_000);
        c.setReadTimeout(15_000);
        if (req != null) {
            for (Map.Entry<String, String> h : req.getRequestHeaders().entrySet()) {
                if (Arrays.asList("User-Agent", "Accept", "Accept-Language")
                        .contains(h.getKey())) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
        } else {
            c.setRequestProperty("User-Agent", "ApexAndroid");
        }
        return c;
    }

    private File assetFile(String path) {
        try {
            // Only the path is hashed, so the query string does not affect which file is used.
            return new File(dir, "a-" + sha1(path));
        } catch (Exception e) {
            // SHA-1 belongs to the platform; there is no path without it.
            throw new IllegalStateException(e);
        }
    }

    private static WebResourceResponse respond(InputStream body, String mime,
            boolean immutable) {
        Map<String, String> headers = new HashMap<>();
        // Assets never change content under a name, so they may be cached for
        // a year; everything else revalidates.
        headers.put("Cache-Control", immutable
                ? "public, max-age=31536000, immutable" : "no-cache");
        // Only textual types get a charset. Fonts and raster images are passed as raw bytes.
        boolean textual = mime.startsWith("text/")
                || mime.contains("json") || mime.contains("svg");
        return new WebResourceResponse(mime, textual ? "utf-8" : null,
                200, "OK", headers, body);
    }

    /** Maps a path's extension to its MIME type. */
    private static String mimeFor(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".ico")) return "image/x-icon";
        return "application/octet-stream";
    }

    /**
     * Drops leftover temp files and what was not used for thirty days (except
     * the document), then the oldest files above the cap.
     */
    private void prune() {
        File[] files = dir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        // Oldest first, so the cap evicts the least recently used files.
        Arrays.sort(files, (a, b) ->
                Long.compare(a.lastModified(), b.lastModified()));
        long total = 0;
        for (File f : files) {
            boolean keep = f.getName().equals("index.html")
                    || now - f.lastModified() <= KEEP_MS;
            // Files starting with "t-" are leftovers of write() once older than TEMP_MS. index.html
            // is kept however old it is.
            if (!keep || (f.getName().startsWith("t-") && now - f.lastModified() > TEMP_MS)) {
                f.delete();
            } else {
                total += f.length();
            }
        }
        // This pass walks the same oldest-first order. Files deleted above fail exists(), and
        // index.html is never evicted, so the total can stay above the cap.
        for (File f : files) {
            if (total <= CAP_BYTES) return;
            if (f.exists() && !f.getName().equals("index.html")) {
                total -= f.length();
                f.delete();
            }
        }
    }

    /**
     * Writes through a temp file and renames it, so a half-written file is
     * never served.
     */
    private static void write(File target, byte[] data) throws IOException {
        // The temp file sits in the same directory as the target, so the rename stays within one
        // filesystem.
        File temp = new File(target.getParentFile(), "t-" + System.nanoTime());
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        }
        // If the rename fails, the temp file is removed and the target keeps its old contents.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("could not store " + target.getName());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static String sha1(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        byte[] d = MessageDigest.getInstance("SHA-1")
                .digest(s.getBytes(StandardCharsets.UTF_8));
        // SHA-1 gives 20 bytes, written as 40 lowercase hex characters, so every cache name is the
        // prefix plus 40 characters.
        for (byte x : d) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
