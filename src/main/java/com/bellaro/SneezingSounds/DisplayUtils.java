/*
 * Reads the preferred_width dimension as pixels and tells whether it is set to a size above zero.
 */
package com.bellaro.SneezingSounds;

import android.content.Context;

/**
 * DisplayUtils
 *
 * Reads the app's preferred grid width (the dimension resource preferred_width).
 */
public final class DisplayUtils {
  private DisplayUtils() {
  }

  /**
   * hasPreferredWidth
   *
   * @param context a context of this app
   * @return true iff the app's preferred width is greater than 0
   */
  public static boolean hasPreferredWidth(Context context) {
    return getPreferredWidth(context) > 0;
  }

  /**
   * getPreferredWidth
   *
   * @param context a context of this app
   * @return the app's preferred width in pixels
   */
  public static int getPreferredWidth(Context context) {
    // getDimensionPixelSize converts to pixels for the screen density and rounds, giving at least
    // 1 for any nonzero size, so only a size of 0 makes hasPreferredWidth false.
    return context.getResources().getDimensionPixelSize(R.dimen.preferred_width);
  }
}
