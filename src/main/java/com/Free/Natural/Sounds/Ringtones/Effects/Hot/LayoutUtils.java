package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.content.Context;

/**
 * Reads the layout settings of grids.
 */
final class LayoutUtils
{
  private LayoutUtils()
  {
  } // end constructor

  /**
  * @param context a Context.
  * @return <code>true</code> if grids adapt their column count to their width.
  */
  static boolean isAdaptiveGrid(final Context context)
  {
    // The value is read through the given context's resources, so it follows that context's
    // current configuration.
    return context.getResources().getBoolean(R.bool.adaptive_grid);
  } // end isAdaptiveGrid

  /**
  * @param context a Context.
  * @return the width, in pixels, that grids are laid out for.
  */
  static int getReferenceGridWidth(final Context context)
  {
    // getDimensionPixelSize rounds to whole pixels and gives at least 1 for a non-zero size.
    return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
  } // end getReferenceGridWidth
} // end class LayoutUtils
