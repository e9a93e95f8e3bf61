/*
 * Checks that the shell's request interception serves the bundled web app from the asset origin.
 * It covers the index and script with their mime types and security headers, and 404 for a POST, a
 * path with a .. segment and a missing file. It also covers byte ranges of the demo video: 206 for
 * a range, suffix ranges, 416 past the end, and a HEAD with no body. Every request goes through
 * Shell.serve, so it takes the same WebViewClient path a page load would.
 */
package dev.quavovo.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    private final Shell shell = new Shell();

    /**
     * ASSET_ORIGIN has no trailing slash, so each path passed here must begin with /.
     */
    private WebResourceResponse get(String path) { return shell.serve("GET", Shell.ASSET_ORIGIN + path, Collections.emptyMap()); }

    /**
     * Every range request targets the bundled demo video and carries only a Range header, passed
     * through exactly as given.
     */
    private WebResourceResponse range(String method, String range) {
        return shell.serve(method, Shell.ASSET_ORIGIN + "/media/demo.mp4", Collections.singletonMap("Range", range));
    }

    @Test public void servesTheWebAppWithItsHeaders() {
        WebResourceResponse index = get("/");
        assertEquals(200, index.getStatusCode());
        assertEquals("text/html", index.getMimeType());
        assertEquals("nosniff", index.getResponseHeaders().get("X-Content-Type-Options"));
        assertEquals(true, index.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        WebResourceResponse script = get("/app.js");
        assertEquals("text/javascript", script.getMimeType());
        assertEquals("nosniff", script.getResponseHeaders().get("X-Content-Type-Options"));
        assertNull(script.getResponseHeaders().get("Content-Security-Policy"));

        assertEquals(404, shell.serve("POST", Shell.ASSET_ORIGIN + "/", Collections.emptyMap()).getStatusCode());
        // index.html exists, so a 404 here shows that the .. segment is refused rather than
        // resolved out of /media.
        assertEquals(404, get("/media/../index.html").getStatusCode());
        assertEquals(404, get("/missing.html").getStatusCode());
    }

    @Test public void servesVideoRanges() throws Exception {
        // The expected bytes come straight from the source tree, so the test must run from the
        // project root and follows any change to the video.
        byte[] video = Files.readAllBytes(Paths.get("src/main/assets/web/media/demo.mp4"));
        int total = video.length;
        // Both ends of a byte range are inclusive: 100-199 is 100 bytes, offsets 100 through 199,
        // hence copyOfRange(video, 100, 200).
        WebResourceResponse first = range("GET", "bytes=100-199");
        assertEquals(206, first.getStatusCode());
        assertEquals("bytes 100-199/" + total, first.getResponseHeaders().get("Content-Range"));
        assertEquals("100", first.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(video, 100, 200), first.getData().readAllBytes());

        // A suffix range names the last bytes: for a 1000-byte file, bytes=-10 is bytes
        // 990-999/1000.
        WebResourceResponse suffix = range("GET", "bytes=-10");
        assertEquals("bytes " + (total - 10) + "-" + (total - 1) + "/" + total, suffix.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, total - 10, total), suffix.getData().readAllBytes());

        // The first position equals the length, one past the last offset, so no byte can be
        // served.
        WebResourceResponse past = range("GET", "bytes=" + total + "-");
        assertEquals(416, past.getStatusCode());
        assertEquals("bytes */" + total, past.getResponseHeaders().get("Content-Range"));

        // Without a Range header, HEAD still reports the full length, but its data is an empty
        // stream rather than null.
        WebResourceResponse head = shell.serve("HEAD", Shell.ASSET_ORIGIN + "/media/demo.mp4", Collections.emptyMap());
        assertEquals(200, head.getStatusCode());
        assertEquals(String.valueOf(total), head.getResponseHeaders().get("Content-Length"));
        assertEquals(0, head.getData().readAllBytes().length);
    }
}
