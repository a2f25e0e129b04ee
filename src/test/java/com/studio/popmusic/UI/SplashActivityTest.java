/*
 * Launches the splash screen against a stubbed config endpoint and checks each outcome. A normal
 * config is stored through ServerConfig and leads to the main screen, and a maintenance flag keeps
 * the splash up. An unsuccessful status shows a toast, and a failed call shows a dialog whose
 * button closes the screen. A call that ends after the screen is left shows nothing.
 */
package com.studio.popmusic.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.studio.popmusic.AppTestBase;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTestBase {
    private static final String CONFIG = "/api/apps/1/config";

    private SplashActivity launch() {
        return host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void storesTheConfigAndOpensTheMainScreen() {
        // The answer's snake_case keys are stored under other names; ads_rate_v2, for example, is
        // read back as ADS_RATE.
        answer(CONFIG, 200, "{\"is_on_maintain\":0,\"ads_rate_v2\":3,\"is_ads\":1,\"access_token\":\"abc\"}");
        SplashActivity splash = launch();
        host.until(() -> host.current instanceof MainActivity);

        assertTrue(splash.isFinishing());
        assertEquals(0, ServerConfig.getConfigInt(host.app, "IS_ON_MAINTAIN"));
        assertEquals(3, ServerConfig.getConfigInt(host.app, "ADS_RATE"));
        assertEquals(1, ServerConfig.getConfigInt(host.app, "IS_ADS"));
        assertEquals("abc", ServerConfig.getConfigString(host.app, "ACCESS_TOKEN"));
    }

    @Test
    public void staysOnTheMaintenanceText() {
        // A token stored beforehand shows that the maintenance answer still overwrites the stored
        // config.
        ServerConfig.putConfigString(host.app, "ACCESS_TOKEN", "from an earlier launch");
        answer(CONFIG, 200, "{\"is_on_maintain\":1,\"ads_rate_v2\":3,\"is_ads\":0,\"access_token\":\"\"}");
        SplashActivity splash = launch();
        host.until(() -> splash.findViewById(R.id.maintenance_text).getVisibility() == View.VISIBLE);
        host.run(100);

        assertSame(splash, host.current);
        assertFalse(splash.isFinishing());
        assertEquals("", ServerConfig.getConfigString(host.app, "ACCESS_TOKEN"));
    }

    @Test
    public void showsInternetErrorOnAnUnsuccessfulAnswer() {
        answer(CONFIG, 500, "");
        SplashActivity splash = launch();
        host.until(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Internet error", ShadowToast.getTextOfLatestToast());
        assertSame(splash, host.current);
        // Expects IS_ADS to read 0 after the failure, so nothing from the unsuccessful answer
        // lands in the config.
        assertEquals(0, ServerConfig.getConfigInt(host.app, "IS_ADS"));
    }

    @Test
    public void offersOnlyClosingWhenTheCallFails() {
        answer(CONFIG, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        SplashActivity splash = launch();
        host.until(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(16);
        // The positive button finishes the splash rather than opening another screen, so the
        // splash is still the current activity.
        assertTrue(splash.isFinishing());
        assertSame(splash, host.current);
    }

    @Test
    public void leavingBeforeTheCallFailsShowsNoDialog() throws InterruptedException {
        // The body is delayed by one second and is not a config. The call therefore ends only
        // after the test has pressed back and closed the host.
        answer(CONFIG, new MockResponse().setBody("no config").setBodyDelay(1, TimeUnit.SECONDS));
        SplashActivity splash = launch();
        splash.onBackPressed();
        host.close();
        // Sleeps well past the one-second delay so the late result has arrived before the final
        // check.
        Thread.sleep(3000);
        host.run(16);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
