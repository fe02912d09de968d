package com.cynelia.alquranterjemahaudio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Helpers for opening app store links.
 */
public class MarketLinks {

    // true on Amazon devices, which use the Amazon store
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Returns the value of the id parameter of a sublink such as "details?id=com.x.y", or ""
     * when there is none.
     */
    public static String extractAppId(String sublink) {
        int query = sublink.indexOf('?');
        if (query < 0) return "";
        for (String param : sublink.substring(query + 1).split("&")) {
            if (param.startsWith("id=")) {
                return param.substring(3);
            }
        }
        return "";
    }

    // this app names no custom store
    public static boolean usesCustomStore() {
        return false;
    }

    // this app names no custom store
    public static String getCustomStoreLink(Context context, String sublink) {
        return "";
    }

    /**
     * Opens uri, or webUrl when no app handles uri; shows a toast when neither opens.
     */
    public static void openLink(Context context, String uri, String webUrl) {
        try {
            startView(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                startView(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // the context may not be an activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
