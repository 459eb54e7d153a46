package com.zalnonix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's pages in the store that this build is for.
 */
final class MarketLinks {

    static final String STORE_GOOGLE_PLAY = "googleplay";
    static final String STORE_AMAZON = "amazon";
    static final String STORE_ALTERNATE = "alternate";

    /**
     * The store that this build is for, one of the STORE_ names.
     */
    static String store = STORE_GOOGLE_PLAY;

    private MarketLinks() {
    }

    static boolean isAmazonBuild() {
        return STORE_AMAZON.equals(store);
    }

    static boolean isAlternateStoreBuild() {
        return STORE_ALTERNATE.equals(store);
    }

    /**
     * @return "android?p=" and the package name of a details?id=... sublink, else ""
     */
    static String getAmazonAppId(String appId) {
        String id = getPackageName(appId);
        return id.length() > 0 ? "android?p=" + id : "";
    }

    /**
     * @return the package name of a details?id=... sublink, else ""
     */
    private static String getPackageName(String appId) {
        if (appId.startsWith("details?")) {
            String id = Uri.parse("market://" + appId).getQueryParameter("id");
            if (id != null) {
                return id;
            }
        }
        return "";
    }

    /**
     * @return the alternate store's link for the app of a details?id=... sublink, else ""
     */
    static String getAlternateStoreLink(Context context, String appId) {
        String id = getPackageName(appId);
        return id.length() > 0 ? context.getString(R.string.alternate_store_link, id) : "";
    }

    /**
     * Asks Android to view uri, or fallbackUri when no app can open uri.
     */
    static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, fallbackUri));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
