/*
 * Opens the store page named by one string resource, choosing Amazon, a custom store or Google
 * Play according to MarketLinks.
 */
package com.cynelia.alquranterjemahaudio;

import android.content.Context;
import android.widget.Toast;

public class GoogleplayLink {

    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1579719131_b88fa0714a_sublink);
        if (MarketLinks.isAmazon()) {
            String appId = MarketLinks.extractAppId(sublink);
            // An empty app id cannot form an Amazon link, so a toast is shown instead.
            if (appId.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.usesCustomStore()) {
            String customStoreLink = MarketLinks.getCustomStoreLink(context, sublink);
            // A null or empty custom link opens nothing and shows no message.
            if (customStoreLink != null && ! customStoreLink.equals("")) {
                MarketLinks.openLink(context, customStoreLink, customStoreLink);
            }
        } else {
            // The web prefix follows the sublink: details? or developer? go under store/apps/ over
            // http, dev? under store/apps/ over https, anything else under store/.
            MarketLinks.openLink(context, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink);
        }
    }
}
