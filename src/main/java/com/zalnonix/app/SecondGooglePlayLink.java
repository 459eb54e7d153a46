/*
 * Opens a second configured store link, choosing between an Amazon app page, an alternate store
 * link and Google Play by the kind of build. MarketLinks reports the build type, maps the resource
 * value to that store and opens the chosen link.
 */
package com.zalnonix.app;

import android.content.Context;
import android.widget.Toast;

public class SecondGooglePlayLink {
    public void runIntent(Context context) {
        String appId = context.getApplicationContext().getResources().getString(R.string.Googleplay_1608102781_9205639a16_sublink);
        if (MarketLinks.isAmazonBuild()) {
            String amazonId = MarketLinks.getAmazonAppId(appId);
            // When no Amazon id can be found for the value, nothing is opened and a short toast
            // says so.
            if (amazonId.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternateStoreBuild()) {
            String storeLink = MarketLinks.getAlternateStoreLink(context, appId);
            // An alternate link that is null or empty is silently skipped.
            if (storeLink != null && !storeLink.equals("")) {
                MarketLinks.openLink(context, storeLink, storeLink);
            }
        } else {
            // The web address depends on the value's prefix: details? and developer? map under the
            // apps path over http, dev? under the apps path over https, and any other value sits
            // directly under the store root over http.
            MarketLinks.openLink(context, "market://" + appId, (appId.startsWith("details?") || appId.startsWith("developer?")) ? "http://play.google.com/store/apps/" + appId : appId.startsWith("dev?") ? "https://play.google.com/store/apps/" + appId : "http://play.google.com/store/" + appId);
        }
    }
}
