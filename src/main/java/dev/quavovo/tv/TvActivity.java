/*
 * Runs a full-screen WebView TV shell that loads either bundled web assets from a virtual HTTPS
 * origin or a user-chosen remote HTTPS server. Requests to the virtual origin are answered locally
 * from the assets folder, with byte ranges for MP4 files, or by PortalTransport in on-device mode.
 * The chosen origin is stored in shared preferences, and changing it rebuilds the WebView.
 * Remote-control keys, IME editor actions and keyboard hiding reach the page as DOM events through
 * evaluateJavascript, and the page can ask for the keyboard through a JavaScript interface.
 * Because the WebView can be replaced, asynchronous callbacks check that their captured view is
 * still the current one before acting.
 */
package dev.quavovo.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class TvActivity extends Activity {
    /**
     * Requests whose origin equals this are answered by shouldInterceptRequest instead of the
     * network, and it is the active origin whenever server is empty.
     */
    private static final String ASSET_ORIGIN = "https://appassets.androidplatform.net";
    private PortalTransport portalTransport;
    private WebView web;
    private SharedPreferences preferences;
    private FrameLayout frame;
    private ProgressBar loading;
    /**
     * configuring is true while the setup dialog is open; it blocks a second dialog and stops key
     * forwarding. pageFailed is set once a failure dialog is shown for the current WebView and is
     * cleared in buildWeb.
     */
    private boolean configuring, pageFailed;
    /**
     * Empty means on-device mode; otherwise it holds an origin already normalized by safeOrigin.
     */
    private String server;
    /**
     * The full-screen view and its callback are set together in onShowCustomView and cleared
     * together in dismissFullVideo.
     */
    private View fullVideo;
    private WebChromeClient.CustomViewCallback fullCallback;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        portalTransport = new PortalTransport(this);
        preferences = getSharedPreferences("quavovo", MODE_PRIVATE);
        // The stored origin is used only when the mode flag is set, and it is normalized again, so
        // an invalid stored value gives "" and falls back to on-device mode.
        server = preferences.getBoolean("legacy-server-mode", false)
            ? safeOrigin(preferences.getString("origin", "")) : "";
        frame = new FrameLayout(this); frame.setBackgroundColor(Color.rgb(14, 16, 20));
        setContentView(frame);
        // Resizing the window for the keyboard shrinks the visible display frame, which the
        // pre-API-30 detector below relies on.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 30 and later the IME state comes straight from the insets. Only a change from
        // shown to hidden calls keyboardHidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            frame.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                private boolean imeVisible;
                @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    boolean visible = insets.isVisible(WindowInsets.Type.ime());
                    if (imeVisible && !visible) keyboardHidden();
                    imeVisible = visible;
                    return insets;
                }
            });
        } else {
            frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private boolean imeVisible;
                private final Rect visibleBounds = new Rect();

                @Override public void onGlobalLayout() {
                    frame.getWindowVisibleDisplayFrame(visibleBounds);
                    // The keyboard counts as shown when more than 120 dp of the root view lies
                    // below the visible frame. At density 2.0 the limit is 240 px, so a 1080 px
                    // root with a visible bottom of 700 gives 380 > 240, which counts as shown.
                    boolean visible = frame.getRootView().getHeight() - visibleBounds.bottom
                        > getResources().getDisplayMetrics().density * 120f;
                    if (imeVisible && !visible) keyboardHidden();
                    imeVisible = visible;
                }
            });
        }
        buildWeb(false);
    }

    /**
     * Tears down any previous WebView and spinner, builds and configures a new one, and loads the
     * active origin. openSetup adds a #setup fragment so the page can open its setup view.
     */
    private void buildWeb(boolean openSetup) {
        if (web != null) { frame.removeView(web); web.destroy(); }
        if (loading != null) frame.removeView(loading);
        // Cleared so that a failure of the new page can show its own dialog.
        pageFailed = false;
        web = new WebView(this) {
            // Wraps the IME connection so that Go, Next, Search and Done can be offered to the
            // page first.
            @Override public InputConnection onCreateInputConnection(EditorInfo attributes) {
                InputConnection connection = super.onCreateInputConnection(attributes);
                if (connection == null) return null;
                WebView target = this;
                return new InputConnectionWrapper(connection, false) {
                    @Override public boolean performEditorAction(int editorAction) {
                        if (editorAction != EditorInfo.IME_ACTION_GO
                            && editorAction != EditorInfo.IME_ACTION_NEXT
                            && editorAction != EditorInfo.IME_ACTION_SEARCH
                            && editorAction != EditorInfo.IME_ACTION_DONE) return super.performEditorAction(editorAction);

                        // Commit the composition, then let the page handle Enter on
                        // known editors; otherwise fall back to the default action.
                        finishComposingText();
                        // Runs later on the view's thread. The target != web check drops the work
                        // if the WebView was rebuilt in the meantime.
                        target.post(() -> {
                            if (target != web) return;
                            // The script returns true only when the focused element matches one of
                            // the editor selectors and a page handler cancelled the synthetic
                            // Enter keydown. Any other result replays the original editor action
                            // on the wrapped connection.
                            target.evaluateJavascript(
                                "(function(){var el=document.activeElement;return !!el && "
                                    + "el.matches('[data-tv-editor]:not([readonly]),.portal-connection input:not([readonly]),#search:not([readonly])') && "
                                    + "!el.dispatchEvent(new KeyboardEvent('keydown',{"
                                    + "key:'Enter',bubbles:true,cancelable:true}));})()",
                                result -> { if (!"true".equals(result) && target == web) connection.performEditorAction(editorAction); });
                        });
                        // The action is reported as handled at once, because the real outcome is
                        // decided asynchronously.
                        return true;
                    }
                };
            }
        };
        // The portal bridge is added only in on-device mode, so pages loaded from a remote server
        // never receive it.
        if (server.isEmpty()) web.addJavascriptInterface(portalTransport, "KostyKastPortal");
        // Captured so that keyboard requests from a replaced WebView are ignored. JavaScript
        // interface methods are not called on the UI thread, which is why both methods hop to it.
        final WebView keyboardHost = web;
        web.addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface public void show() {
                runOnUiThread(() -> { if (keyboardHost == web) showKeyboard(keyboardHost); });
            }
            @android.webkit.JavascriptInterface public void hide() {
                runOnUiThread(() -> { if (keyboardHost == web) hideKeyboard(keyboardHost); });
            }
        }, "KostyKastKeyboard");
        web.setBackgroundColor(Color.rgb(14, 16, 20));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " QuavovoTVShell/1");
        settings.setDomStorageEnabled(true); settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets the page start media without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null lets the WebView load any other origin over the network as usual.
                if (!ASSET_ORIGIN.equals(origin(request.getUrl()))) return null;
                if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) return missing();
                String path = request.getUrl().getPath();
                // In on-device mode, portal paths are checked before assets, so a portal path
                // never reaches the asset lookup.
                if (server.isEmpty() && portalTransport.handles(path)) return portalTransport.serve(request);
                if ("/".equals(path)) path = "/index.html";
                // Only plain asset paths without traversal are served.
                if (path == null || !path.matches("/(?:[a-zA-Z0-9_-]+/)*[a-zA-Z0-9_.-]+")
                        || path.contains("..")) return missing();
                try {
                    // MP4 files go to the range-aware server. Any other asset is streamed whole,
                    // and a missing asset becomes a 404 through the IOException catch.
                    if (path.endsWith(".mp4")) return offlineVideo("web" + path, request);
                    InputStream stream = getAssets().open("web" + path);
                    String mimeType = contentType(path);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Content-Type-Options", "nosniff");
                    // The content security policy is attached only to the entry document.
                    if ("/index.html".equals(path)) headers.put("Content-Security-Policy",
                        "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
                        + "img-src 'self'; media-src 'self' blob: https://demo.unified-streaming.com; "
                        + "connect-src 'self' https://demo.unified-streaming.com; worker-src 'self' blob:; "
                        + "frame-src 'none'; object-src 'none'; base-uri 'self'");
                    return new WebResourceResponse(mimeType, mimeType.startsWith("text/") ? "UTF-8" : null, 200, "OK", headers, stream);
                } catch (IOException error) { return missing(); }
            }
            // Returning true cancels the load. Subframe navigations and any URL outside the active
            // origin are cancelled and are not opened anywhere else.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // This exact URL opens the native setup dialog instead of navigating.
                if (request.isForMainFrame() && "quavovo://setup".equals(url.toString())) {
                    showServerSetup();
                    return true;
                }
                // Only main-frame navigation within the active origin stays in the shell.
                return !(request.isForMainFrame() && activeOrigin().equals(origin(url)));
            }
            // Starts polling for the rendered app. The spinner stays until that poll succeeds, the
            // timeout fires or a failure occurs.
            @Override public void onPageFinished(WebView view, String url) { waitForApp(view); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors of the current WebView count. showLoadFailure shows a
                // dialog only in server mode.
                if (request.isForMainFrame() && view == web) showLoadFailure(
                    "Could not reach the KostyKast media server.");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && view == web) showLoadFailure(
                    "The KostyKast media server returned HTTP " + response.getStatusCode() + ".");
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second full-screen request while one is showing is refused at once through its
                // own callback.
                if (fullVideo != null) { callback.onCustomViewHidden(); return; }
                fullVideo = view; fullCallback = callback;
                // The WebView is hidden while the custom view covers the frame, and
                // dismissFullVideo makes it visible again.
                web.setVisibility(View.GONE);
                frame.addView(fullVideo, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                fullVideo.requestFocus();
            }
            @Override public void onHideCustomView() { dismissFullVideo(); }
        });
        frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loading = new ProgressBar(this);
        frame.addView(loading, new FrameLayout.LayoutParams(64, 64, Gravity.CENTER));
        WebView loadingWeb = web;
        // A 15 s watchdog acts only if this WebView is still current and its spinner is still
        // present, meaning the app never became ready. In on-device mode it only stops loading and
        // removes the spinner.
        web.postDelayed(() -> {
            if (loadingWeb == web && loading != null) {
                loadingWeb.stopLoading();
                showLoadFailure("The KostyKast media server took too long to load.");
            }
        }, 15000);
        web.loadUrl(activeOrigin() + "/" + (openSetup ? "#setup" : ""));
        web.requestFocus();
    }

    private void showKeyboard(View view) {
        // The keyboard is requested only for a focused view.
        if (view == null || !view.hasFocus()) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void keyboardHidden() {
        if (web != null) {
            // Tells the page through a window event that the soft keyboard went away.
            web.evaluateJavascript("window.dispatchEvent(new Event('kostykast-ime-hidden'))", null);
        }
    }

    /**
     * Polls every 200 ms until the page renders its top bar. It stops early if the view was
     * replaced, loading already ended, a failure was shown or the activity is finishing.
     */
    private void waitForApp(final WebView view) {
        if (view != web || loading == null || pageFailed || isFinishing()) return;
        view.evaluateJavascript("Boolean(document.querySelector('#root .topbar'))", ready -> {
            // The same guard is checked again because state can change while the script runs.
            if (view != web || loading == null || pageFailed || isFinishing()) return;
            if ("true".equals(ready)) stopLoading();
            else view.postDelayed(() -> waitForApp(view), 200);
        });
    }

    /**
     * A null loading field serves as the ready flag for waitForApp, the watchdog and
     * showLoadFailure, so removal happens only once.
     */
    private void stopLoading() {
        if (loading == null) return;
        frame.removeView(loading);
        loading = null;
    }

    private void showLoadFailure(String message) {
        stopLoading();
        // The dialog appears at most once per WebView and never in on-device mode, but the spinner
        // is removed in every case.
        if (pageFailed || server.isEmpty() || isFinishing()) return;
        pageFailed = true;
        // Retry rebuilds the same server's WebView; On-device mode clears the server through
        // setServer.
        new AlertDialog.Builder(this).setTitle("Could not open KostyKast").setMessage(message)
            .setPositiveButton("Server setup", (d, i) -> showServerSetup())
            .setNeutralButton("Retry", (d, i) -> buildWeb(false))
            .setNegativeButton("On-device mode", (d, i) -> setServer("")).show();
    }

    private String activeOrigin() { return server.isEmpty() ? ASSET_ORIGIN : server; }

    /**
     * The callback is cleared before the WebView is restored, so repeated calls do nothing. It is
     * notified last, after the WebView is back and focused.
     */
    private void dismissFullVideo() {
        if (fullVideo == null) return;
        frame.removeView(fullVideo); fullVideo = null;
        WebChromeClient.CustomViewCallback callback = fullCallback;
        fullCallback = null;
        web.setVisibility(View.VISIBLE);
        web.requestFocus();
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * Stores the mode flag and, for a non-empty value, the origin. Clearing keeps the old origin
     * stored so the setup dialog can prefill it. A newly set server opens the page at #setup.
     */
    private void setServer(String value) {
        dismissFullVideo();
        server = value;
        SharedPreferences.Editor editor = preferences.edit().putBoolean("legacy-server-mode", !value.isEmpty());
        if (!value.isEmpty()) editor.putString("origin", value);
        editor.apply();
        buildWeb(!value.isEmpty());
    }

    /**
     * The configuring flag blocks a second dialog and is cleared only when the dialog is
     * dismissed.
     */
    private void showServerSetup() {
        if (configuring || isFinishing()) return;
        configuring = true;
        EditText input = new EditText(this);
        input.setSingleLine();
        // The keyboard opens only on an explicit click or select.
        input.setShowSoftInputOnFocus(false);
        input.setOnClickListener(v -> showKeyboard(input));
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://tv.example.com");
        input.setText(server.isEmpty() ? preferences.getString("origin", "") : server);
        input.setSelectAllOnFocus(true);
        // Connect gets no listener here. Its real listener is attached after the dialog is shown,
        // so a click that fails validation leaves the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("KostyKast media server")
            .setMessage("Enter your media server’s HTTPS address. The Downloader link installs the app.")
            .setView(input).setPositiveButton("Connect", null)
            .setNeutralButton("On-device mode", (d, i) -> setServer("")).setNegativeButton("Cancel", null).create();
        dialog.setOnDismissListener(d -> configuring = false);
        dialog.setOnShowListener(d -> {
            Button connect = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Centre and Enter keys are consumed on both down and up. The keyboard is shown only
            // on key up, so a single press never reaches the field's default handling.
            input.setOnKeyListener((view, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                    && keyCode != KeyEvent.KEYCODE_ENTER
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) showKeyboard(input);
                return true;
            });
            input.setOnEditorActionListener((view, actionId, event) -> {
                // A null event means the action came from the IME's Done key, not from a hardware
                // key.
                if (event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                    connect.performClick();
                    return true;
                }
                return false;
            });
            connect.setOnClickListener(v -> {
            hideKeyboard(input);
            String raw = input.getText().toString().trim();
            if (!raw.isEmpty() && !raw.contains("://")) raw = "https://" + raw;
            String normalized = safeOrigin(raw);
            // Invalid origins and the internal asset origin are both rejected. The error text
            // depends on the path: an .apk link, the portal path prefix, or a generic prompt.
            if (normalized.isEmpty() || ASSET_ORIGIN.equals(normalized)) {
                String path = Uri.parse(raw).getPath();
                input.setError(path != null && path.endsWith(".apk")
                    ? "That is the Downloader link. Enter your media server’s HTTPS address."
                    : path != null && path.startsWith("/stalker_portal")
                    ? "Enter the KostyKast media server address here. The Portal URL goes in Portal settings."
                    : "Enter a KostyKast media server address beginning with https://.");
                return;
            }
            // The field and button stay disabled until the background check reports back.
            connect.setEnabled(false); input.setEnabled(false);
            dialog.setMessage("Checking the media server…");
            // The network check runs off the UI thread. Its result is dropped if the dialog closed
            // or the activity is finishing first.
            new Thread(() -> {
                String failure = checkMediaServer(normalized);
                runOnUiThread(() -> {
                    if (!dialog.isShowing() || isFinishing()) return;
                    if (failure == null) { dialog.dismiss(); setServer(normalized); }
                    else {
                        input.setEnabled(true); input.setError(failure);
                        dialog.setMessage(failure); connect.setEnabled(true); connect.requestFocus();
                    }
                });
            }, "kostykast-server-check").start();
            });
        });
        dialog.show();
    }

    /**
     * Returns null when the candidate passes, otherwise a message for the user. It requests
     * candidate + "/api/health" with 5 s timeouts, requires HTTP 200 and a JSON body under 2049
     * chars, and requires a name field equal to one of two accepted names.
     */
    private static String checkMediaServer(String candidate) {
        java.net.HttpURLConnection connection = null;
        try {
            connection = (javax.net.ssl.HttpsURLConnection) new java.net.URL(
                candidate + "/api/health").openConnection();
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            // Redirects are not followed, so a 3xx answer fails the status check.
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            if (status != 200) return "This address did not identify a KostyKast media server (HTTP "
                + status + ").";
            // The buffer is one char larger than the 2048-char limit, so filling it completely
            // means the body was too long. That body is treated as a website.
            char[] buffer = new char[2049];
            int length = 0;
            try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(
                connection.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                while (length < buffer.length) {
                    int read = reader.read(buffer, length, buffer.length - length);
                    if (read == -1) break;
                    length += read;
                }
            }
            if (length == buffer.length) return "This address points to a website. Enter your KostyKast media server address.";
            String name = new JSONObject(new String(buffer, 0, length)).optString("name");
            return "KostyKast".equals(name) || "Quavovo TV".equals(name) ? null
                : "This address points to a website. Enter your KostyKast media server address.";
        } catch (javax.net.ssl.SSLException tlsFailure) {
            // SSLException and UnknownHostException are IOExceptions, so they must be caught
            // before the generic IOException case to keep their specific messages.
            return "This TV could not verify the media server’s HTTPS certificate.";
        } catch (java.net.UnknownHostException notFound) {
            return "This TV could not find the media server. Check the address and network.";
        } catch (org.json.JSONException notServer) {
            return "This address points to a website. Enter your KostyKast media server address.";
        } catch (IOException networkFailure) {
            return "Could not reach the media server. Check that it’s running and reachable from this TV.";
        }
        finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * Maps media, menu, channel and guide keys to DOM key names; every other key takes the default
     * path.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        String key;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: key = "MediaPlayPause"; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY: key = "MediaPlay"; break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: key = "MediaPause"; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: key = "MediaFastForward"; break;
            case KeyEvent.KEYCODE_MEDIA_REWIND: key = "MediaRewind"; break;
            case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_SETTINGS: key = "ContextMenu"; break;
            case KeyEvent.KEYCODE_CHANNEL_UP: key = "ChannelUp"; break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: key = "ChannelDown"; break;
            case KeyEvent.KEYCODE_GUIDE: key = "Guide"; break;
            default: return super.dispatchKeyEvent(event);
        }
        // While there is no WebView, the setup dialog is open or a full-screen video is showing,
        // these keys get default handling.
        if (web == null || configuring || fullVideo != null) return super.dispatchKeyEvent(event);
        // Keys are sent to the page only on key up, but the down event is also consumed so the
        // system does not act on it.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // ContextMenu goes to the focused element. Other keys go to a .player-surface inside
            // the topmost open dialog, falling back to the focused element and then the document.
            String target = "ContextMenu".equals(key) ? "document.activeElement||document"
                : "(top&&top.querySelector('.player-surface'))||document.activeElement||document";
            web.evaluateJavascript("(function(){var dialogs=document.querySelectorAll('dialog[open]');"
                + "var top=dialogs[dialogs.length-1];var target=" + target + ";"
                + "return !target.dispatchEvent(new KeyboardEvent('keydown',{key:" + JSONObject.quote(key)
                + ",bubbles:true,cancelable:true}));})()", result -> {
                // If the page did not cancel the ContextMenu keydown, the native server setup
                // dialog opens instead.
                if ("ContextMenu".equals(key) && !"true".equals(result)) showServerSetup();
            });
        }
        return true;
    }

    /**
     * Back first closes a full-screen video. Otherwise it is passed to the page's back function if
     * one is defined, so the activity does not finish on back while a WebView exists.
     */
    @Override public void onBackPressed() {
        if (fullVideo != null) { dismissFullVideo(); return; }
        if (web == null) { super.onBackPressed(); return; }
        web.evaluateJavascript("typeof window.quavovoBack === 'function' && window.quavovoBack()", null);
    }

    private static String safeOrigin(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                || uri.getPath() != null && !uri.getPath().isEmpty() && !"/".equals(uri.getPath())
                || uri.getPort() == 0 || uri.getPort() > 65535) return "";
            // toASCIIString escapes non-ASCII characters before the URI is parsed again for
            // normalization.
            return origin(Uri.parse(uri.toASCIIString()));
        } catch (Exception ignored) { return ""; }
    }

    private static String origin(Uri uri) {
        String host = uri.getHost(), scheme = uri.getScheme();
        if (host == null || scheme == null) return "";
        // Wrap bare IPv6 hosts in brackets.
        if (host.contains(":") && !host.startsWith("[")) host = "[" + host + "]";
        int port = uri.getPort();
        return scheme.toLowerCase(Locale.ROOT) + "://" + host.toLowerCase(Locale.ROOT)
            + (port < 0 || "https".equalsIgnoreCase(scheme) && port == 443 ? "" : ":" + port);
    }

    /**
     * Each bound is limited to 18 digits, so Long.parseLong cannot overflow.
     */
    private static final Pattern BYTE_RANGE = Pattern.compile("^bytes=(\\d{0,18})-(\\d{0,18})$");

    // Serves an MP4 asset with support for a single HTTP byte range.
    private WebResourceResponse offlineVideo(String assetPath, WebResourceRequest request) throws IOException {
        // openFd works only for uncompressed assets. Its IOException reaches
        // shouldInterceptRequest, which then answers 404.
        final long total;
        try (AssetFileDescriptor descriptor = getAssets().openFd(assetPath)) {
            total = descriptor.getLength();
        }
        long first = 0, last = total - 1;
        String range = null;
        // The Range header is matched case-insensitively, and the last match wins.
        for (String header : request.getRequestHeaders().keySet()) {
            if ("range".equalsIgnoreCase(header)) range = request.getRequestHeaders().get(header);
        }
        boolean partial = range != null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        if (partial) {
            Matcher matcher = BYTE_RANGE.matcher(range);
            // Three forms are handled: "bytes=a-b", "bytes=a-" and the suffix "bytes=-n". With
            // total 1000, "bytes=-100" gives 900..999, "bytes=200-5000" is clamped to 200..999,
            // and "bytes=-" or a malformed value sets first to total, which produces a 416.
            if (matcher.matches() && (!matcher.group(1).isEmpty() || !matcher.group(2).isEmpty())) {
                if (matcher.group(1).isEmpty()) first = Math.max(0, total - Long.parseLong(matcher.group(2)));
                else {
                    first = Long.parseLong(matcher.group(1));
                    if (!matcher.group(2).isEmpty()) last = Math.min(last, Long.parseLong(matcher.group(2)));
                }
            } else first = total;
            // For example, "bytes=500-100" has first > last, and a start at or beyond the end of
            // the asset also fails. Both answer 416 with the total size.
            if (first > last || first >= total) {
                headers.put("Content-Range", "bytes */" + total);
                return new WebResourceResponse("video/mp4", null, 416, "Range Not Satisfiable",
                    headers, new ByteArrayInputStream(new byte[0]));
            }
            headers.put("Content-Range", "bytes " + first + "-" + last + "/" + total);
        }
        // For 900..999 this gives 100. For an empty asset without a Range header, last is -1 and
        // the length is 0.
        long length = last - first + 1;
        headers.put("Content-Length", String.valueOf(length));
        InputStream stream;
        // HEAD gets the same headers with an empty body.
        if ("HEAD".equals(request.getMethod())) {
            stream = new ByteArrayInputStream(new byte[0]);
        } else {
            InputStream asset = getAssets().open(assetPath);
            try {
                long remaining = first;
                // Advances the stream to the first requested byte before the body is handed to the
                // WebView.
                while (remaining > 0) {
                    // skip may return zero; a single read tells end of stream apart.
                    long skipped = asset.skip(remaining);
                    if (skipped == 0) {
                        if (asset.read() < 0) throw new IOException("Incomplete video asset");
                        skipped = 1;
                    }
                    remaining -= skipped;
                }
            } catch (IOException error) { asset.close(); throw error; }
            // Caps the bytes delivered at length, so the body ends exactly at the last byte of the
            // range even though the asset continues.
            stream = new FilterInputStream(asset) {
                private long available = length;
                @Override public int read() throws IOException {
                    if (available <= 0) return -1;
                    int value = in.read(); if (value >= 0) available--; return value;
                }
                @Override public int read(byte[] buffer, int offset, int requested) throws IOException {
                    // A zero-length request returns 0 before the end-of-range check, as the
                    // InputStream contract requires.
                    if (requested == 0) return 0;
                    if (available <= 0) return -1;
                    int count = in.read(buffer, offset, (int) Math.min(available, requested));
                    if (count > 0) available -= count;
                    return count;
                }
            };
        }
        // A satisfiable Range header always gives 206 Partial Content; with no Range header the
        // response is 200 OK.
        return new WebResourceResponse("video/mp4", null, partial ? 206 : 200, partial ? "Partial Content" : "OK",
            headers, stream);
    }

    /**
     * Maps by file extension only, and any other extension is served as binary.
     */
    private static String contentType(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".txt")) return "text/plain";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    /**
     * An empty 404 is used for rejected methods, paths that fail validation and assets that cannot
     * be opened.
     */
    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override protected void onPause() {
        // Lets the page react by sending a document event before the activity pauses.
        if (web != null) web.evaluateJavascript("document.dispatchEvent(new Event('kostykast-background'))", null);
        super.onPause();
    }

    /**
     * Dismisses any full-screen view before the WebView is destroyed.
     */
    @Override protected void onDestroy() { dismissFullVideo(); if (web != null) web.destroy(); super.onDestroy(); }
}
