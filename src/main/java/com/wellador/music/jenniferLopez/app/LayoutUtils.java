package com.wellador.music.jenniferLopez.app;

import android.content.Context;

/**
 * Grid settings read from resources.
 */
final class LayoutUtils {

    private LayoutUtils() {
    }

    /** Whether the number of grid columns follows the width of the view. */
    static boolean isDynamicGrid(Context context) {
        return context.getResources().getBoolean(R.bool.dynamic_grid);
    }

    /** Width in pixels of the reference grid that the minimum column count divides. */
    static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
