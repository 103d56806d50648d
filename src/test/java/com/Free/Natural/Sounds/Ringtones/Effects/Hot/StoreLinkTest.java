/*
 * Checks where the store-link launcher sends the user. It checks that the launcher opens the Play
 * store app with a new task, and falls back to the web page when only a browser can take the
 * address. It also checks that the web and Amazon settings pick their own addresses, and that a
 * link with no handler shows a toast. The settings are static flags shared by every test in the
 * JVM, so tearDown resets them after each test.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private static final String PACKAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Hot";
    private static final String WEB_LINK = "http://play.google.com/store/apps/details?id=" + PACKAGE;

    @After
    public void tearDown() {
        // Without this reset, a flag set by one test would still choose the address in the next.
        StoreLauncher.amazonMarket = false;
        StoreLauncher.webMarket = false;
    }

    /**
     * Robolectric records the intents passed to startActivity instead of launching them, so the
     * started intent can be read back and checked.
     */
    private static Intent open() {
        new Googleplay_1598451778_6735557cca().runIntent(Host.context());
        return shadowOf(Host.context()).getNextStartedActivity();
    }

    /** Lets only a browser take the web address, as on a device without the store app. */
    private static void installBrowserOnly() {
        shadowOf(Host.context()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only this web-address view intent gets a resolver, so the store app's address stays
        // unresolvable while the page stays openable.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_LINK)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shadowOf(Host.context().getPackageManager()).addResolveInfoForIntent(view, browser);
    }

    @Test
    public void playBuildOpensTheStoreAppOrElseTheWebPage() {
        Intent intent = open();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + PACKAGE, intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // From here the market intent has no handler, so the launcher must fall back to the web
        // link.
        installBrowserOnly();
        assertEquals(WEB_LINK, open().getDataString());
    }

    @Test
    public void webAndAmazonSettingsOpenTheirOwnAddresses() {
        StoreLauncher.webMarket = true;
        assertEquals(WEB_LINK, open().getDataString());
        // With both flags set, the Amazon address is chosen over the web one.
        StoreLauncher.amazonMarket = true;
        assertEquals("amzn://apps/android?p=" + PACKAGE, open().getDataString());
    }

    @Test
    public void aLinkThatCannotBeOpenedShowsTheToast() {
        // Input these helpers cannot turn into an address comes back as an empty string. A
        // developer path is appended to the https store base.
        assertEquals("", StoreLauncher.getAmazonAsin("dev?id=123"));
        assertEquals("", StoreLauncher.getWebMarketLink(Host.context(), ""));
        assertEquals("https://play.google.com/store/apps/dev?id=123", StoreLauncher.getWebMarketLink(Host.context(), "dev?id=123"));

        shadowOf(Host.context()).checkActivities(true);
        StoreLauncher.amazonMarket = true;
        open();
        assertEquals(Host.context().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
