/*
 * Checks which store page FirstGooglePlayLink and SecondGooglePlayLink open for the store chosen
 * in the static MarketLinks.store. Each started VIEW intent is read from the activity's
 * Robolectric shadow.
 */
package com.zalnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        // MarketLinks.store is static, so without this reset a test that changes it would leave
        // its choice to the next test.
        MarketLinks.store = MarketLinks.STORE_GOOGLE_PLAY;
    }

    /**
     * Takes the next started activity off the shadow's queue, so successive calls see successive
     * links.
     */
    private String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void linksOpenTheStorePages() {
        new FirstGooglePlayLink().runIntent(activity);
        assertEquals("market://details?id=com.zalnonix.app", opened());
        new SecondGooglePlayLink().runIntent(activity);
        assertEquals("market://developer?id=Zalnonix", opened());
    }

    @Test
    public void fallsBackToTheWebPageWithoutAStoreApp() {
        // With activity checks on, starting an intent that no activity resolves fails. Only the
        // web URL is registered here, so the store URI fails and the link falls back to the web
        // page.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Zalnonix"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        new SecondGooglePlayLink().runIntent(activity);
        assertEquals(web.getDataString(), opened());
    }

    @Test
    public void amazonBuildOpensTheAmazonStoreOrSaysItCant() {
        MarketLinks.store = MarketLinks.STORE_AMAZON;
        new FirstGooglePlayLink().runIntent(activity);
        assertEquals("amzn://apps/android?p=com.zalnonix.app", opened());
        new SecondGooglePlayLink().runIntent(activity);
        // This link has no target for that store: nothing starts, and a toast says the market link
        // can't be opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        MarketLinks.store = MarketLinks.STORE_ALTERNATE;
        new FirstGooglePlayLink().runIntent(activity);
        // The alternate store's link is the alternate_store_link string filled in with the package
        // name.
        assertEquals(activity.getString(R.string.alternate_store_link, "com.zalnonix.app"), opened());
    }
}
