/*
 * Exercises the on-device shell under Robolectric. It checks that the spinner goes once the page
 * reports its top bar, that media and Back keys become page scripts, and that only one fullscreen
 * custom view is shown at a time. It also covers the keyboard bridge with IME insets, and the
 * event a pause sends. Most checks read the last JavaScript evaluated on the shadow WebView, so
 * each asserts on the script that the step just before it produced.
 */
package dev.quavovo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private final Shell shell = new Shell();

    @Test public void startsOnDeviceAndDropsTheSpinnerOnceTheAppShows() throws Exception {
        assertEquals(Shell.ASSET_ORIGIN + "/", shell.shadow().getLastLoadedUrl());
        assertNotNull(shell.shadow().getJavascriptInterface("KostyKastPortal"));
        assertNotNull(shell.shadow().getJavascriptInterface("KostyKastKeyboard"));
        // onPageFinished starts the readiness probe, and a "false" answer keeps the spinner.
        shell.shadow().getWebViewClient().onPageFinished(shell.web(), Shell.ASSET_ORIGIN + "/");
        assertEquals("Boolean(document.querySelector('#root .topbar'))", shell.shadow().getLastEvaluatedJavascript());
        shell.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertNotNull(shell.spinner());
        // The shell asks again 200 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A "true" answer from the repeated probe removes the spinner.
        shell.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(shell.spinner());

        // The served index must place the topbar header directly inside #root, which is what the
        // probe's selector looks for; (?s) lets .* span line breaks.
        String index = Shell.body(shell.serve("GET", Shell.ASSET_ORIGIN + "/", Collections.emptyMap()));
        assertTrue(index.matches("(?s).*<div id=\"root\">\\s*<header class=\"topbar\">.*"));
    }

    @Test public void mediaKeyUpBecomesAKeydownInThePage() {
        // Key-down is consumed but sends nothing; only key-up dispatches a keydown to the page,
        // named MediaPlayPause and aimed at the player surface.
        assertTrue(shell.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertNull(shell.shadow().getLastEvaluatedJavascript());
        assertTrue(shell.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        String script = shell.shadow().getLastEvaluatedJavascript();
        assertTrue(script.contains("key:\"MediaPlayPause\""));
        assertTrue(script.contains(".player-surface"));
    }

    @Test public void backAsksThePage() {
        shell.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shell.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back is handed to the page's window.quavovoBack() instead of finishing the activity.
        assertTrue(shell.shadow().getLastEvaluatedJavascript().contains("window.quavovoBack()"));
        assertFalse(shell.activity.isFinishing());
    }

    @Test public void fullscreenVideoIsShownOnceAndBackLeavesIt() {
        WebView web = shell.web();
        WebChromeClient chrome = shell.shadow().getWebChromeClient();
        View video = new View(shell.activity), second = new View(shell.activity);
        AtomicInteger hidden = new AtomicInteger(), refused = new AtomicInteger();
        // The custom view joins the WebView's parent, and the WebView is hidden.
        chrome.onShowCustomView(video, hidden::incrementAndGet);
        assertSame(web.getParent(), video.getParent());
        assertEquals(View.GONE, web.getVisibility());
        // While one custom view shows, a second one is refused through its own callback and never
        // added.
        chrome.onShowCustomView(second, refused::incrementAndGet);
        assertEquals(1, refused.get());
        assertNull(second.getParent());

        // Back while fullscreen only leaves fullscreen: the view is removed and the WebView shown
        // again. The first callback runs once, and no Back script reaches the page.
        shell.activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(1, hidden.get());
        assertNull(shell.shadow().getLastEvaluatedJavascript());
    }

    @Test public void pageOpensAndClosesTheKeyboard() throws Exception {
        Object keyboard = shell.shadow().getJavascriptInterface("KostyKastKeyboard");
        InputMethodManager imm = (InputMethodManager) shell.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Robolectric's WebView refuses requestFocus, so it takes focus as a picked page field gives it.
        Method focus = View.class.getDeclaredMethod("handleFocusGainInternal", int.class, Rect.class);
        focus.setAccessible(true);
        focus.invoke(shell.web(), View.FOCUS_DOWN, null);
        // Called by reflection, as the test holds the bridge only as an Object, just as the page
        // reaches it through the JavaScript interface.
        keyboard.getClass().getMethod("show").invoke(keyboard);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        keyboard.getClass().getMethod("hide").invoke(keyboard);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        View frame = (View) shell.web().getParent();
        // Insets applied to the WebView's parent frame; showing the IME evaluates nothing, and
        // only the change to hidden sends a script.
        frame.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build());
        assertNull(shell.shadow().getLastEvaluatedJavascript());
        frame.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), false).build());
        assertTrue(shell.shadow().getLastEvaluatedJavascript().contains("kostykast-ime-hidden"));
    }

    @Test public void pauseTellsThePage() {
        shell.controller.pause();
        assertTrue(shell.shadow().getLastEvaluatedJavascript().contains("kostykast-background"));
    }
}
