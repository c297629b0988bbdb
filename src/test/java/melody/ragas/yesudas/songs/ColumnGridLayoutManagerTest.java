/*
 * Checks two behaviours of the app's grid under Robolectric. ColumnGridLayoutManager must take its
 * column count from the width the RecyclerView is actually laid out at, and DetachingRecyclerView
 * must give up its adapter when it leaves the window. Every test starts from the same six-item
 * grid built in showGrid. The main looper has to be idled after each view change so the layout
 * pass runs before anything is asserted.
 */
package melody.ragas.yesudas.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The mdpi qualifier makes one dp equal one pixel, so the 1080 dp screen width reaches the grid as
 * 1080 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest {
    private FrameLayout screen;
    private DetachingRecyclerView grid;

    @Before
    public void showGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        grid = new DetachingRecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        grid.setAdapter(new Items(6));
        screen.addView(grid);
        activity.setContentView(screen);
        // Idling runs the queued layout pass, so the grid has a width and children before any test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void columnCountFollowsTheLaidOutWidth() {
        // Width 1080 and preferred grid width 600 with a minimum of 2 give 4.
        assertEquals(1080, grid.getWidth());
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void leavingTheWindowDropsTheAdapterUntilOneIsSetAgain() {
        // Removing the grid from the FrameLayout detaches it from the window, and that is the
        // moment it must drop its adapter.
        screen.removeView(grid);
        assertNull(grid.getAdapter());

        screen.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        // Reattaching alone brings no items back: the adapter is still null, so no children are
        // laid out.
        assertEquals(0, grid.getChildCount());
        grid.setAdapter(new Items(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getChildCount());
    }

    /**
     * A minimal adapter with a fixed item count and one bare TextView per item, so after layout
     * the child count equals the count passed in.
     */
    private static final class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int count;

        Items(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("Item " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}
