package melody.ragas.yesudas.songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Uses the preferred grid width to dynamically determine the number of
 * columns to use. The {@link #getSpanCount()} span count value is used
 * as a minimum for the column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Number of span counts tried, from the minimum up to minimum + 8.
     */
    private static final int AUTOFIT_SPAN_COUNT_TOLERANCE = 9;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * setSpanCount keeps this in step with the superclass, so a computed count becomes the minimum
     * for the next computation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanUpdatingListener
    implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdatingListener(RecyclerView recyclerView) {
            super();

            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            //Remove this listener so it only runs once
            View recyclerView = this.recyclerView;

            // Below API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
            }

            //Get the layout manager of the recycler view
            GridLayoutManager layoutManager =
                    (GridLayoutManager)(this.recyclerView.getLayoutManager());

            //Set the number of columns
            layoutManager.setSpanCount(ColumnGridLayoutManager.this.
                    computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    protected final int computeSpanCount(int minimumSpanCount) {
        //Abort if no recycler view available
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return minimumSpanCount;
        }

        //Check to see if width not yet set and defer until the recycler
        // view has been laid out
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new SpanUpdatingListener(recyclerView));

            return minimumSpanCount;
        }

        //Get content view context for recycler view
        Context context = recyclerView.getContext();
        int retval;

        if (!GridUtils.isGridEnabled(context)) {
            //Abort if grid layout is not enabled
            retval = minimumSpanCount;
        } else {
            //Get current recycler view width and preferred grid item width
            int recyclerViewWidth = recyclerView.getWidth();
            // Example: preferred grid width 600 and minimum 2 give a target item width of 300.
            int preferredGridItemWidth =
                    GridUtils.getPreferredGridWidth(context) / minimumSpanCount;

            //Compute current best span count for minimum tolerance
            retval = minimumSpanCount;

            int bestSpanCount = retval;
            int tolerance = Integer.MAX_VALUE;
            int currentTolerance;
            boolean bSuccess = false;
            int previousTolerance;

            // Example: width 1080 and target 300 give deviations of 240, 60, 30 and 84 for counts
            // 2 to 5. The search stops at 5 and returns 4. Equal deviations keep searching; if
            // nothing gets worse, the best of the nine counts is used.
            for (int i = 0; i < AUTOFIT_SPAN_COUNT_TOLERANCE; i++) {
                previousTolerance = tolerance;

                //Compute actual deviation from preferred grid item width
                currentTolerance = Math.abs((recyclerViewWidth / (retval + i))
                        - preferredGridItemWidth);

                //Save best span count if current tolerance is smaller than the
                // previous
                if (currentTolerance < tolerance) {
                    tolerance = currentTolerance;
                    bestSpanCount = retval + i;
                } else {
                    if (currentTolerance > previousTolerance) {
                        //Break on first worsening tolerance measure
                        retval = bestSpanCount;
                        bSuccess = true;
                        break;
                    }
                }
            }

            if (!bSuccess) {
                retval = bestSpanCount;
            }
        }

        return retval;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        //Hold recycler view onto a weak ref
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        //Set the column count
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
            RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);

        //Clear the weak reference to the recycler view
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
