package dev.quavovo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerModeTest {
    /**
     * The same file name and mode that PortalTransport opens, so values written here are the ones
     * the app reads.
     */
    private final SharedPreferences preferences =
        RuntimeEnvironment.getApplication().getSharedPreferences("quavovo", Context.MODE_PRIVATE);

    private Shell inServerMode(String origin) {
        // commit writes synchronously, so both values are stored before the new Shell's activity
        // starts.
        preferences.edit().putBoolean("legacy-server-mode", true).putString("origin", origin).commit();
        return new Shell();
    }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * The dialog's custom view is taken to be the address field itself.
     */
    private static EditText input() { return (EditText) shadowOf(dialog()).getView(); }

    private static void navigate(Shell shell, String url, boolean stays) {
        assertEquals(!stays, shell.shadow().getWebViewClient().shouldOverrideUrlLoading(
            shell.web(), Shell.request("GET", url, Collections.emptyMap())));
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // Types an address, presses Connect and waits for the check's answer on the UI thread.
    private static void connect(String address) throws InterruptedException {
        input().setText(address);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // At most 200 rounds of 50 ms, about 10 s; the loop stops once the dialog closes or
        // Connect is enabled again.
        for (int i = 0; i < 200 && dialog().isShowing() && !dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test public void setupOpensFromTheMenuKeyAndASetupLink() {
        preferences.edit().putString("origin", "https://tv.example.com").commit();
        Shell shell = new Shell();
        // Menu alone shows no dialog; only the evaluated script's callback answering "false" opens
        // setup, prefilled with the saved origin.
        shell.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertNull(dialog());
        shell.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(dialog().isShowing());
        assertEquals("https://tv.example.com", input().getText().toString());
        dialog().dismiss();
        idle();

        // After a dismissal, a setup link reopens the dialog, so setup is reachable without the
        // Menu key.
        navigate(shell, "quavovo://setup", false);
        assertTrue(dialog().isShowing());
    }

    @Test public void typedAddressesAreCheckedBeforeTheServer() throws Exception {
        Shell shell = new Shell();
        navigate(shell, "quavovo://setup", false);
        connect("");
        assertEquals("Enter a KostyKast media server address beginning with https://.", input().getError().toString());
        connect("https://tv.example.com/app.apk");
        assertEquals("That is the Downloader link. Enter your media server’s HTTPS address.", input().getError().toString());
        connect("https://tv.example.com/stalker_portal/c/");
        assertEquals("Enter the KostyKast media server address here. The Portal URL goes in Portal settings.",
            input().getError().toString());
        // The shell's own asset origin is https, yet it is refused with the same message as an
        // empty field, so it can't be chosen as a server.
        connect(Shell.ASSET_ORIGIN);
        assertEquals("Enter a KostyKast media server address beginning with https://.", input().getError().toString());
        assertTrue(dialog().isShowing());
    }

    @Test public void healthCheckSwitchesToServerModeOrSaysWhyNot() throws Exception {
        int port = Shell.freePort();
        stubs.MediaServer.main(new String[] {String.valueOf(port), "target/localhost.p12", "changeit"});
        // A plain http server answers the TLS handshake in plain text.
        ServerSocket plain = new ServerSocket(0);
        // Answers a single connection and closes it; the https connect below is its only client.
        new Thread(() -> {
            try (Socket client = plain.accept()) { client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes()); }
            catch (IOException ignored) { }
        }).start();
        Shell shell = new Shell();
        navigate(shell, "quavovo://setup", false);
        // An address with no scheme, on a port nothing listens on, gets past the typed checks. The
        // failure is reported in the dialog's message, not as the field's error.
        connect("localhost:" + Shell.freePort());
        assertEquals("Could not reach the media server. Check that it’s running and reachable from this TV.",
            shadowOf(dialog()).getMessage().toString());
        // A TLS handshake against the plain-text socket fails, and the shell reports it as a
        // certificate problem on the field.
        connect("https://localhost:" + plain.getLocalPort());
        assertEquals("This TV could not verify the media server’s HTTPS certificate.", input().getError().toString());

        String origin = "https://localhost:" + port;
        // Success closes the dialog, stores server mode and the origin, and loads the origin's
        // #setup page. In server mode only the keyboard bridge is exposed, not the portal relay.
        connect(origin);
        assertFalse(dialog().isShowing());
        assertEquals(origin + "/#setup", shell.shadow().getLastLoadedUrl());
        assertTrue(preferences.getBoolean("legacy-server-mode", false));
        assertEquals(origin, preferences.getString("origin", ""));
        assertNull(shell.shadow().getJavascriptInterface("KostyKastPortal"));
        assertNotNull(shell.shadow().getJavascriptInterface("KostyKastKeyboard"));
    }

    @Test public void savedOriginIsCheckedAtStartAndKeepsNavigationInIt() {
        // A saved http origin is refused at start, and the on-device app loads instead; an https
        // origin loads its root.
        assertEquals(Shell.ASSET_ORIGIN + "/", inServerMode("http://tv.example.com").shadow().getLastLoadedUrl());
        Shell shell = inServerMode("https://tv.example.com");
        assertEquals("https://tv.example.com/", shell.shadow().getLastLoadedUrl());
        // Links inside the saved origin load in the WebView; another host, and even the asset
        // origin, are taken over by the shell.
        navigate(shell, "https://tv.example.com/guide", true);
        navigate(shell, "https://elsewhere.example.com/", false);
        navigate(shell, Shell.ASSET_ORIGIN + "/", false);
    }

    @Test public void onDeviceModeKeepsTheSavedOrigin() {
        Shell shell = inServerMode("https://tv.example.com");
        navigate(shell, "quavovo://setup", false);
        // The neutral button switches to on-device mode: the app reloads from the asset origin
        // with the portal bridge and server mode is cleared. The origin stays saved as the next
        // setup prefill.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Shell.ASSET_ORIGIN + "/", shell.shadow().getLastLoadedUrl());
        assertNotNull(shell.shadow().getJavascriptInterface("KostyKastPortal"));
        assertFalse(preferences.getBoolean("legacy-server-mode", true));
        navigate(shell, "quavovo://setup", false);
        assertEquals("https://tv.example.com", input().getText().toString());
    }

    @Test public void loadFailuresRaiseOneDialogInServerModeOnly() {
        // In on-device mode a load error, even with a null error argument, shows no dialog and
        // leaves no spinner.
        Shell onDevice = new Shell();
        onDevice.shadow().getWebViewClient().onReceivedError(onDevice.web(),
            Shell.request("GET", Shell.ASSET_ORIGIN + "/", Collections.emptyMap()), null);
        assertNull(onDevice.spinner());
        assertNull(dialog());

        Shell shell = inServerMode("https://tv.example.com");
        WebView failed = shell.web();
        WebResourceRequest page = Shell.request("GET", "https://tv.example.com/", Collections.emptyMap());
        WebResourceResponse unavailable = new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null);
        shell.shadow().getWebViewClient().onReceivedError(failed, page, null);
        AlertDialog failure = dialog();
        assertEquals("Could not reach the KostyKast media server.", shadowOf(failure).getMessage().toString());
        assertEquals("Server setup", failure.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("On-device mode", failure.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // A second failure while the first dialog shows stacks no new one, so the latest dialog is
        // still the same object.
        shell.shadow().getWebViewClient().onReceivedHttpError(failed, page, unavailable);
        assertSame(failure, dialog());

        // Retry replaces the WebView with a new one that loads the origin again, so an HTTP error
        // from that one opens a fresh dialog naming its status.
        failure.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNotSame(failed, shell.web());
        assertEquals("https://tv.example.com/", shell.shadow().getLastLoadedUrl());
        shell.shadow().getWebViewClient().onReceivedHttpError(shell.web(), page, unavailable);
        assertEquals("The KostyKast media server returned HTTP 503.", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // After another retry, 15 s with no finished load brings the timeout message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("The KostyKast media server took too long to load.", shadowOf(dialog()).getMessage().toString());
    }
}
