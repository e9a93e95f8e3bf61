/*
 * Drives the portal relay end to end against the stub portal on a free local port. With no saved
 * portal the handshake gets 404, and a malformed MAC is refused. Once a portal is saved, its
 * handshake returns a token as JSON, while the channel list refuses a wrong bearer token. A saved
 * portal that nothing listens on gives 502.
 */
package dev.quavovo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalRelayTest {
    private static final String HANDSHAKE =
        Shell.ASSET_ORIGIN + "/portal/server/load.php?type=stb&action=handshake&JsHttpRequest=1-xml";

    @Test public void savedPortalAnswersThroughTheRelay() throws Exception {
        int port = Shell.freePort();
        // The stub takes the bundled media folder as its channel list and serves in the
        // background, so it is listening once main returns.
        stubs.PortalServer.main(new String[] {String.valueOf(port), new File("src/main/assets/web/media").getAbsolutePath()});
        Shell shell = new Shell();
        // The relay is taken from the WebView's bridge, so connect here changes what the shell's
        // /portal/ requests reach.
        PortalTransport portal = (PortalTransport) shell.shadow().getJavascriptInterface("KostyKastPortal");
        assertEquals(404, shell.serve("GET", HANDSHAKE, Collections.emptyMap()).getStatusCode());

        String url = "http://localhost:" + port + "/stalker_portal/c/";
        // Only five MAC pairs, so nothing is saved and the relay would still answer 404.
        assertFalse(portal.connect(url, "00:1A:79:00:00"));
        assertTrue(portal.connect(url, "00:1A:79:00:00:01"));
        WebResourceResponse handshake = shell.serve("GET", HANDSHAKE, Collections.emptyMap());
        assertEquals(200, handshake.getStatusCode());
        assertEquals("application/json", handshake.getMimeType());
        assertTrue(Shell.body(handshake).contains("\"token\""));

        // The channel list wants the handshake's token and the MAC cookie that the relay sends.
        WebResourceResponse refused = shell.serve("GET", HANDSHAKE.replace("stb&action=handshake", "itv&action=get_all_channels"),
            Collections.singletonMap("Authorization", "Bearer wrong"));
        assertEquals(401, refused.getStatusCode());
        assertTrue(Shell.body(refused).contains("unauthorized"));

        // The port from freePort is closed again at once, so connect accepts the URL but the
        // relay's connection fails and it answers 502.
        assertTrue(portal.connect("http://localhost:" + Shell.freePort() + "/stalker_portal/c/", "00:1A:79:00:00:01"));
        assertEquals(502, shell.serve("GET", HANDSHAKE, Collections.emptyMap()).getStatusCode());
    }
}
