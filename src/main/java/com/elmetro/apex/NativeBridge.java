/*
 * Exposes activity actions to JavaScript in a WebView through @JavascriptInterface methods. Void
 * calls are posted to the UI thread, while the getters answer directly on the WebView's bridge
 * thread.
 */
package com.elmetro.apex;

import android.webkit.JavascriptInterface;

final class NativeBridge {
    private final MainActivity app;

    NativeBridge(MainActivity app) { this.app = app; }

    /**
     * Posting means JavaScript returns before the activity acts, so the page gets no result or
     * error.
     */
    @JavascriptInterface public void haptic(String pattern) {
        app.runOnUiThread(() -> app.haptic(pattern));
    }

    @JavascriptInterface public void openPortalSwitcher() {
        app.runOnUiThread(app::openSwitcher);
    }

    @JavascriptInterface public void setNativeChrome(boolean visible) {
        app.runOnUiThread(() -> app.setNativeChrome(visible));
    }

    /**
     * Unlike the setters, this getter calls the activity on the bridge thread and not the UI
     * thread.
     */
    @JavascriptInterface public boolean biometricAvailable() {
        return app.biometricAvailable();
    }

    @JavascriptInterface public boolean biometricEnabled() {
        return app.biometricEnabled();
    }

    @JavascriptInterface public void setBiometric(boolean enabled) {
        app.runOnUiThread(() -> app.setBiometric(enabled));
    }

    @JavascriptInterface public String appVersion() {
        return app.versionName();
    }
}
