/*
 * Checks which address each of two link-opening classes starts under each setting of the static
 * StoreLinks.store, using Robolectric's shadow application to capture started activities and
 * toasts. Each test sets the store, calls runIntent and reads the started intents in the order
 * they were queued. onlyBrowserOpens makes the package manager resolve only one web address, so
 * links that have no handler fail and the fallback path runs. The @After method puts the shared
 * static store back after every test.
 */
package melody.ragas.yesudas.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void backToGooglePlay() {
        // store is static and shared by all tests, so leaving AMAZON or ALTERNATE set would change
        // the links that later tests see.
        StoreLinks.store = StoreLinks.Store.GOOGLE_PLAY;
    }

    @Test
    public void googlePlayOpensTheMarketLinkOrElseTheWebPage() {
        new Googleplay_1593062371_fbba35e415().runIntent(app);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=melody.ragas.yesudas.songs", market.getDataString());
        // Masking checks only that NEW_TASK is set, whatever other flags are present; an activity
        // started from an application context needs that flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Once this is set up, only the search address resolves, so the second class must end on
        // that web page.
        onlyBrowserOpens("http://play.google.com/store/search?q=pub:Melody+Ragas");
        new Googleplay_1593062372_6bdae0a79a().runIntent(app);
        assertEquals("http://play.google.com/store/search?q=pub:Melody+Ragas",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonOpensItsAppLinkOrElseItsPageAndNeedsAPackageId() {
        StoreLinks.store = StoreLinks.Store.AMAZON;
        new Googleplay_1593062371_fbba35e415().runIntent(app);
        assertEquals("amzn://apps/melody.ragas.yesudas.songs", shadowOf(app).getNextStartedActivity().getDataString());

        onlyBrowserOpens("http://www.amazon.com/gp/mas/dl/melody.ragas.yesudas.songs");
        new Googleplay_1593062371_fbba35e415().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/melody.ragas.yesudas.songs",
                shadowOf(app).getNextStartedActivity().getDataString());

        new Googleplay_1593062372_6bdae0a79a().runIntent(app);
        // Under Amazon the second class starts nothing and shows the unable-to-open toast instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreOpensItsLinkOnlyForAPackageId() {
        StoreLinks.store = StoreLinks.Store.ALTERNATE;
        new Googleplay_1593062371_fbba35e415().runIntent(app);
        assertEquals("https://store.example.com/apps/details?id=melody.ragas.yesudas.songs",
                shadowOf(app).getNextStartedActivity().getDataString());

        new Googleplay_1593062372_6bdae0a79a().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Unlike Amazon, the alternate store fails silently, with no activity and no toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** From here on only a browser takes the address: other links find no activity. */
    private void onlyBrowserOpens(String address) {
        // With checking on, the shadow application refuses any started intent that the package
        // manager cannot resolve.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        // The registered intent carries this exact action and data, so any other address still
        // finds no activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(address)), browser);
    }
}
