/*
 * Opens the store page for its own string-resource link, using the same store choice as the other
 * store-link class.
 */
package melody.ragas.yesudas.songs;

import android.widget.Toast;

public class Googleplay_1593062372_6bdae0a79a {

    public void runIntent(android.content.Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1593062372_6bdae0a79a_sublink);
        if (StoreLinks.isAmazonStore()) { // Amazon app store
            String appId = StoreLinks.getPackageId(sublink);
            // When no package id can be taken from the sublink, the user sees a toast instead of a
            // store page.
            if (appId.length() > 0) {
                StoreLinks.openLink(context,
                        "amzn://apps/" + appId,
                        "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLinks.isAlternateStore()) {
            String storeLink = StoreLinks.getAlternateStoreLink(context, sublink);
            // A null or empty link from StoreLinks makes the call do nothing.
            if (storeLink != null && !storeLink.equals("")) {
                StoreLinks.openLink(
                        context,
                        storeLink,
                        storeLink);
            }
        } else {
            StoreLinks.openLink(context,
                    "market://" + sublink,
                    ((sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink
            );
        }
    }
}
