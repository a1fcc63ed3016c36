/*
 * Runs the app end to end under Robolectric with native graphics, driving two starts through the
 * Launch helpers and printing the visible view tree after each. The first start fills the login
 * state and the image cache, and the second relies on both. The second start checks that the same
 * user is logged in, that the splash shows, and that the splash hides after its configured stay.
 * The server is stopped in finally, so a failed assertion does not leave it running.
 */
package com.callator.youyizhuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.config.PrefKeys;
import com.callator.youyizhuan.ui.MainActivity;
import com.tencent.smtt.sdk.WebView;

import apiserver.ApiServer;
import common.core.lib.media.ImageLoader;
import common.core.lib.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric creates YYApplication from the manifest; the app is opened, logs in
 * against the API-server replacement, then is opened again as a user would (splash from the
 * cache, login by the stored token) until its page has loaded. Prints the screen and saves
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // the server on 127.0.0.1, ApiConfig.baseUrl pointed at it, the permissions granted
        ApiServer server = Launch.server(true);
        // Launch.server must run before the first login so that the login request goes to the
        // local server.
        try {
            System.out.println("API server: " + server.baseUrl() + ", channel " + AppConfig.channel);

            // Launch.login clears AppConfig.loginInfo and waits until the app sets it again, so
            // every check below sees this start's login.
            ActivityController<MainActivity> first = Launch.login();
            show("first start", first.get());
            String picture = AppConfig.loginInfo.WelcomePicConfig.get(0).PicUrl;
            // Waits until the first welcome picture is on disk, because the second start has to
            // show the splash from the cache.
            Launch.until(() -> ImageLoader.isImageCached(picture));
            // Kept so the second start can be checked to log in as the same user without a fresh
            // login.
            String user = AppConfig.loginInfo.IDUser;
            // Taking the first activity through pause, stop and destroy makes the next setup a
            // fresh launch.
            first.pause().stop().destroy();

            ActivityController<MainActivity> second = Launch.login();
            assertEquals(user, AppConfig.loginInfo.IDUser);
            View welcome = second.get().findViewById(R.id.viewWelcome);
            assertTrue(welcome.getVisibility() == View.VISIBLE);
            System.out.println("splash: " + picture + " from the cache");
            // Robolectric's WebView runs no page script: the start sends the page's load message
            Launch.page(second.get(), "natWebLoadFinish", "");
            // Advances the main looper's clock by the splash's configured stay, in seconds, so the
            // splash can hide before the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfig.loginInfo.WelcomePicConfig.get(0).stay));
            assertEquals(View.GONE, welcome.getVisibility());
            show("second start, page loaded", second.get());

            View decor = second.get().getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; native graphics mode makes the draw
            // below produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            // Creates the target directory if it is missing, so opening the output file does not
            // fail.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            server.stop();
        }
    }

    /**
     * Prints the logged-in user, the stored token and emulator id, then the visible view tree
     * indented by depth.
     */
    private static void show(String when, MainActivity activity) {
        System.out.println("== " + when + ": logged in as user " + AppConfig.loginInfo.IDUser
                + ", token " + PrefsHelper.getInstance().getString(PrefKeys.loginToken, "")
                + ", emulator id " + PrefsHelper.getInstance().getString(PrefKeys.emulatorId, ""));
        StringBuilder screen = new StringBuilder();
        describe(activity.getWindow().getDecorView(), "  ", screen);
        System.out.print(screen);
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // A hidden or gone view is skipped together with its whole subtree, so only what the user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = view.getClass().getSimpleName();
        if (view instanceof WebView) {
            line += " page " + ((WebView) view).getUrl();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view.getId() != View.NO_ID) {
            // getResourceEntryName turns an id such as R.id.viewWelcome into "viewWelcome".
            line += " @" + view.getResources().getResourceEntryName(view.getId());
        }
        out.append(indent).append(line).append('\n');
        // A web view's children are not walked; its line carries the page URL instead.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
