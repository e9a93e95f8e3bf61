package dev.quavovo.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Relays the page's portal requests under /portal/ to the saved IPTV portal. In on-device mode
 * TvActivity exposes it to the page as KostyKastPortal.
 */
final class PortalTransport {
    private final SharedPreferences preferences;

    PortalTransport(Activity activity) {
        preferences = activity.getSharedPreferences("quavovo", Activity.MODE_PRIVATE);
    }

    /** Saves an http or https portal URL and a MAC of six hex pairs. Anything else keeps what was saved. */
    @android.webkit.JavascriptInterface public boolean connect(String portalUrl, String mac) {
        Uri uri = Uri.parse(portalUrl == null ? "" : portalUrl);
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
            || uri.getHost() == null || uri.getHost().isEmpty()
            || mac == null || !mac.matches("[0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){5}")) return false;
        preferences.edit().putString("portal", portalUrl).putString("portal-mac", mac).apply();
        return true;
    }

    boolean handles(String path) { return path != null && path.startsWith("/portal/"); }

    // Runs on WebView's request thread, so it may block on the network.
    WebResourceResponse serve(WebResourceRequest request) {
        String portal = preferences.getString("portal", "");
        if (portal.isEmpty()) return answer(404, "Not Found");
        // Users copy the address of the portal's own page, http://host/stalker_portal/c/, while its
        // API lies below http://host/stalker_portal/.
        String root = portal.endsWith("/c/") ? portal.substring(0, portal.length() - 2) : portal;
        String query = request.getUrl().getEncodedQuery();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(root + request.getUrl().getEncodedPath().substring("/portal/".length())
                + (query == null ? "" : "?" + query)).openConnection();
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            connection.setRequestMethod(request.getMethod());
            connection.setRequestProperty("Cookie", "mac=" + preferences.getString("portal-mac", ""));
            // Header names are matched case-insensitively.
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                if ("authorization".equalsIgnoreCase(header.getKey()) || "range".equalsIgnoreCase(header.getKey()))
                    connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            // WebResourceResponse refuses a status outside 100-599 and an empty reason phrase.
            if (status < 100 || status > 599) return answer(502, "Bad Gateway");
            String reason = connection.getResponseMessage();
            String contentType = connection.getContentType(), mimeType = null, charset = null;
            if (contentType != null) {
                String[] parts = contentType.split(";");
                mimeType = parts[0].trim();
                for (String part : parts) {
                    if (part.trim().toLowerCase(java.util.Locale.ROOT).startsWith("charset="))
                        charset = part.trim().substring("charset=".length()).replace("\"", "");
                }
            }
            Map<String, String> headers = new HashMap<>();
            for (String name : new String[] {"Content-Length", "Content-Range", "Accept-Ranges"}) {
                String value = connection.getHeaderField(name);
                if (value != null) headers.put(name, value);
            }
            // An error status keeps its body, and HEAD has none.
            InputStream body = "HEAD".equals(request.getMethod()) ? null
                : status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new WebResourceResponse(mimeType, charset, status, reason == null || reason.isEmpty() ? "Unknown" : reason,
                headers, body == null ? new ByteArrayInputStream(new byte[0]) : body);
        } catch (IOException unreachable) {
            return answer(502, "Bad Gateway");
        }
    }

    private static WebResourceResponse answer(int status, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
}
