/*
 * Resolves the launcher activity through the package manager rather than by class name, so it
 * starts whatever the manifest declares. It builds that activity with setup() and reports the
 * loaded URL and which of the two page bridges the WebView exposes.
 */
package dev.quavovo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the manifest's launcher activity under Robolectric, the app's host here, and prints what
 * it shows. Run only by the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        // Null when the manifest declares no launcher for the package, and the next line then
        // fails on getComponent.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("dev.quavovo.tv");
        Activity activity = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Assumes the shell's layout: a FrameLayout as the content view's first child, holding the
        // WebView as its own first child.
        FrameLayout frame = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView web = shadowOf((WebView) frame.getChildAt(0));
        System.out.println("Started " + activity.getClass().getName());
        System.out.println("WebView loaded " + web.getLastLoadedUrl());
        for (String bridge : new String[] {"KostyKastPortal", "KostyKastKeyboard"}) {
            System.out.println("Bridge " + bridge + (web.getJavascriptInterface(bridge) != null ? ": exposed" : ": not exposed"));
        }
    }
}
