/*
 * Stand-in for the part of the WebView provider (the renderer, which Robolectric does not have)
 * that reads a file chooser's result: FileChooserParams.parseResult asks that provider, which
 * throws under Robolectric. Registered for all runs in robolectric.properties.
 */
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    /** A picked file as a one-element array; a cancel, or a result with no file, as null. */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
