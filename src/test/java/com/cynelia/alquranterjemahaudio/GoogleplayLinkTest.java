/*
 * Checks where GoogleplayLink sends the user for this app's store page, using Robolectric's
 * application shadow to capture started activities and toasts. By default the market scheme link
 * is started. When activity checking is on and nothing resolves, no activity starts and a toast
 * appears; once a browser resolves the web URL, that URL is started instead. An Amazon
 * manufacturer gets the Amazon store scheme. Each started intent must be a VIEW with NEW_TASK,
 * since it is started from the application context.
 */
package com.cynelia.alquranterjemahaudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GoogleplayLinkTest {

    private static final String WEB = "http://play.google.com/store/apps/details?id=com.cynelia.alquranterjemahaudio";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, so the After hook can put back the real value
     * after a test overwrites the static field.
     */
    private final String manufacturer = Build.MANUFACTURER;

    @After
    public void restoreManufacturer() {
        // Build.MANUFACTURER is static and shared within the JVM, so without restoring it the
        // Amazon value could leak into tests run after it.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    @Test
    public void opensMarketLink() {
        new GoogleplayLink().runIntent(app);

        assertView("market://details?id=com.cynelia.alquranterjemahaudio", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fallsBackToWebThenToast() {
        // With checking on, the shadow refuses to start activities that no installed package
        // resolves, which at this point is every link.
        shadowOf(app).checkActivities(true);
        new GoogleplayLink().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // only a browser
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // The browser is registered only for the exact web intent, so the market intent still
        // fails to resolve and the code must fall back to the web link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
        new GoogleplayLink().runIntent(app);
        assertView(WEB, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void amazonDeviceOpensAmazonStore() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        new GoogleplayLink().runIntent(app);

        assertView("amzn://apps/com.cynelia.alquranterjemahaudio", shadowOf(app).getNextStartedActivity());
    }

    private static void assertView(String uri, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
