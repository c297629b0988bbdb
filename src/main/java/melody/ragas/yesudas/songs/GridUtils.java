package melody.ragas.yesudas.songs;

import android.content.Context;

/**
 * The app's grid settings, read from its resources.
 */
public class GridUtils {
    public static boolean isGridEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.grid_enabled);
    }

    /**
     * In pixels.
     */
    public static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
