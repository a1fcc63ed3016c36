/*
 * Checks MainActivity after login against a local ApiServer. It covers the stored token and
 * emulator id, which are sent again on the next start, and the splash picture that stays up past
 * the page load and follows a tap. login() is called more than once per test, so later logins see
 * the prefs that earlier ones saved.
 */
package com.callator.youyizhuan.ui;

import static com.callator.youyizhuan.Launch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.ImageView;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.config.*;

import apiserver.ApiServer;
import common.core.lib.media.ImageLoader;
import common.core.lib.util.PrefsHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = server(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginStoresTokenAndEmulatorIdAndSendsThemNextStart() throws Exception {
        MainActivity a = login().get();
        String user = AppConfig.loginInfo.IDUser, token = AppConfig.loginInfo.LoginToken;
        // The web view opens the server's page for this user.
        assertEquals(server.baseUrl() + "page?user=" + user, web(a).getUrl());
        assertEquals(token, PrefsHelper.getInstance().getString(PrefKeys.loginToken, ""));
        // The emulator id from the login answer is kept in the prefs.
        assertEquals("1", PrefsHelper.getInstance().getString(PrefKeys.emulatorId, ""));
        // another device id: only the token and the emulator id can tell the same user
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d");
        // Logs in again under the new id.
        login();
        assertEquals(user, AppConfig.loginInfo.IDUser);
        assertEquals("1", AppConfig.loginInfo.EmulatorId);
    }

    @Test
    public void splashShowsCachedPictureHidesAfterPageLoadedAndFollowsTap() throws Exception {
        // The first login only caches the configured welcome picture; a later start shows it.
        login();
        String pic = AppConfig.loginInfo.WelcomePicConfig.get(0).PicUrl;
        until(() -> ImageLoader.isImageCached(pic));
        MainActivity a = login().get();
        View splash = a.findViewById(R.id.viewWelcome), anim = a.findViewById(R.id.animation_view);
        // The cached picture is shown as a bitmap.
        assertTrue(((ImageView) anim).getDrawable() instanceof BitmapDrawable);
        // The tap is recorded, and the jump starts when the splash hides.
        anim.performClick();
        page(a, "natWebLoadFinish", "");
        shadowOf(Looper.getMainLooper()).idle();
        // The page has loaded, but the splash stays for its stay time.
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds later the splash is gone and the tapped jump has started.
        assertEquals(View.GONE, splash.getVisibility());
        Intent jump = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), jump.getComponent().getClassName());
        // The jump opens WebActivity with the welcome url from the config.
        assertEquals(server.baseUrl() + "page?from=welcome", jump.getStringExtra("url"));
    }
}
