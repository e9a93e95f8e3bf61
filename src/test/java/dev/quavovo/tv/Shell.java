/*
 * Starts TvActivity fully under Robolectric for each instance and finds its views afresh on every
 * call, because the shell can replace its WebView. serve feeds a built request to the current
 * WebView's client, through the same shouldInterceptRequest path a page load takes. The static
 * helpers build requests, read bodies as UTF-8 and pick a free port.
 */
package dev.quavovo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: the started shell, its current WebView and spinner, and main-frame requests built as WebView builds them. */
final class Shell {
    /**
     * No trailing slash, so callers append paths that begin with /.
     */
    static final String ASSET_ORIGIN = "https://appassets.androidplatform.net";

    /**
     * Each Shell builds a new activity; the controller is kept so tests can drive later lifecycle
     * steps such as pause.
     */
    final ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
    final TvActivity activity = controller.get();

    WebView web() { return child(WebView.class); }

    ShadowWebView shadow() { return shadowOf(web()); }

    ProgressBar spinner() { return child(ProgressBar.class); }

    // The shell's own frame is the only child of the activity's content view.
    private <T> T child(Class<T> type) {
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < frame.getChildCount(); i++) {
            // First match in child order; null when the frame holds no view of that type, as after
            // the spinner is removed.
            if (type.isInstance(frame.getChildAt(i))) return type.cast(frame.getChildAt(i));
        }
        return null;
    }

    WebResourceResponse serve(String method, String url, Map<String, String> headers) {
        // Returns whatever the client returns, which may be null for a request it leaves to the
        // WebView.
        return shadow().getWebViewClient().shouldInterceptRequest(web(), request(method, url, headers));
    }

    static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // Every built request claims the main frame, with no redirect and no gesture.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static String body(WebResourceResponse response) throws IOException {
        // Reads the whole stream, so the response's data must not be null.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static int freePort() throws IOException {
        // The socket closes on return, so the port is only likely to be free; another process may
        // take it before the caller binds it.
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }
}
