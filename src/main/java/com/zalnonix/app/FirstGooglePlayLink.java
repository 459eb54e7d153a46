/*
 * Opens one configured store link in the store the build targets: an Amazon app page, an alternate
 * store link, or Google Play. MarketLinks decides which kind of build this is, maps the resource
 * value to that store, and opens the result.
 */
package com.zalnonix.app;

import android.content.Context;
import android.widget.Toast;

public class FirstGooglePlayLink {
    public void runIntent(Context context) {
        String appId = context.getApplicationContext().getResources().getString(R.string.Googleplay_1608102738_e66d5ad43b_sublink);
        if (MarketLinks.isAmazonBuild()) {
            String amazonId = MarketLinks.getAmazonAppId(appId);
            // An empty Amazon id means there is no page to open, so a short toast reports the
            // failure instead.
            if (amazonId.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternateStoreBuild()) {
            String storeLink = MarketLinks.getAlternateStoreLink(context, appId);
            // A null or empty alternate link does nothing, and no toast is shown.
            if (storeLink != null && !storeLink.equals("")) {
                MarketLinks.openLink(context, storeLink, storeLink);
            }
        } else {
            // Passes a market URI and a web address built from the resource value: values starting
            // details? or developer? go under the store's apps path over http, dev? under the same
            // path over https, and anything else under the store root over http.
            MarketLinks.openLink(context, "market://" + appId, (appId.startsWith("details?") || appId.startsWith("developer?")) ? "http://play.google.com/store/apps/" + appId : appId.startsWith("dev?") ? "https://play.google.com/store/apps/" + appId : "http://play.google.com/store/" + appId);
        }
    }
}
