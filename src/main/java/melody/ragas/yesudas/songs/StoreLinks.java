package melody.ragas.yesudas.songs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens app-store links for the store this build is for.
 */
public class StoreLinks {
    enum Store { GOOGLE_PLAY, AMAZON, ALTERNATE }

    /**
     * The store this build is for.
     */
    static Store store = Store.GOOGLE_PLAY;

    public static boolean isAmazonStore() {
        return store == Store.AMAZON;
    }

    public static boolean isAlternateStore() {
        return store == Store.ALTERNATE;
    }

    /**
     * The value of the sublink's id parameter: "details?id=com.example.app" gives
     * "com.example.app"; "" when it has none.
     */
    public static String getPackageId(String sublink) {
        int query = sublink.indexOf('?');
        if (query >= 0) {
            for (String parameter : sublink.substring(query + 1).split("&")) {
                if (parameter.startsWith("id=")) {
                    return parameter.substring(3);
                }
            }
        }
        return "";
    }

    /**
     * The alternate store's link for the sublink's package id, or null when it has none.
     */
    public static String getAlternateStoreLink(Context context, String sublink) {
        String appId = getPackageId(sublink);
        if (appId.length() == 0) {
            return null;
        }
        return context.getString(R.string.alternate_store_link, appId);
    }

    /**
     * Views uri, or fallbackUri when no activity takes uri.
     */
    public static void openLink(Context context, String uri, String fallbackUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse(fallbackUri));
            context.startActivity(intent);
        }
    }
}
