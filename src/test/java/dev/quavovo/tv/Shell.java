package dev.quavovo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: the started shell, its current WebView, and requests built as WebView builds them. */
final class Shell {
    final ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
    final TvActivity activity = controller.get();

    WebView web() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        FrameLayout frame = (FrameLayout) content.getChildAt(0);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof WebView) return (WebView) frame.getChildAt(i);
        }
        return null;
    }

    ShadowWebView shadow() { return shadowOf(web()); }

    ProgressBar spinner() {
        ViewGroup frame = (ViewGroup) web().getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof ProgressBar) return (ProgressBar) frame.getChildAt(i);
        }
        return null;
    }

    WebResourceResponse serve(String method, String url, Map<String, String> headers) {
        return shadow().getWebViewClient().shouldInterceptRequest(web(), request(method, url, headers, true));
    }

    static WebResourceRequest request(String method, String url, Map<String, String> headers, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }
}
