package app.melbelor.companion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and prints what its WebView shows: mvn -B -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowWebView webView = shadowOf((WebView) shadowOf(activity).getContentView());
        System.out.println("Loaded: " + webView.getLastLoadedUrl());
        System.out.println("JavaScript interface: "
                + (webView.getJavascriptInterface("MelbelorAndroid") != null ? "MelbelorAndroid" : "none"));
    }
}
