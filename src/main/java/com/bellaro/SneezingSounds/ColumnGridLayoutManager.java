package com.bellaro.SneezingSounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager
 *
 * This GridLayoutManager adapts the number of columns in the RecyclerView's grid to the
 * RecyclerView's width, so that the columns stay close to a preferred width.
 *
 * @see GridLayoutManager
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * @var spanCount the span count that was last set
   */
  protected int spanCount;

  /**
   * @var baseSpanCount the span count given to the constructor
   */
  protected final int baseSpanCount;

  /**
   * @var recyclerViewRef a weak reference to the RecyclerView
   */
  protected WeakReference<RecyclerView> recyclerViewRef;

  /**
   * Constructor
   *
   * @param spanCount the number of rows or columns in the GridLayoutManager
   */
  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    this.baseSpanCount = spanCount;
    // Empty until attached, so computeSpanCount returns its argument unchanged before then.
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    // Recomputed on every attach, starting from the span count last set.
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // computeSpanCount and ColumnLayoutListener use this as the base for the next computation.
    this.spanCount = spanCount; // remember the span count that was last set
  }

  /**
   * computeSpanCount
   *
   * This method computes the span or column count whose column width is closest to the
   * preferred column width, trying span counts from the given one up to eight more.
   * If the RecyclerView has not been laid out yet, the span count is recomputed after layout.
   *
   * @param spanCount the GridLayoutManager's original span count
   * @return the computed span count whose column width is closest to the preferred one
   */
  protected final int computeSpanCount(int spanCount) {
    RecyclerView recyclerView = recyclerViewRef.get();

    if (recyclerView != null) {
      // A width of 0 means the view has not been laid out yet. A layout listener retries once it
      // has.
      if (recyclerView.getWidth() != 0) {
        Context context = recyclerView.getContext();

        if (DisplayUtils.hasPreferredWidth(context)) {
          final int MINIMUM_SPAN_COUNT_INCREASE = 0;
          final int MAXIMUM_SPAN_COUNT_INCREASE = 8;
          final int width = recyclerView.getWidth();
          // The preferred width is shared out over the constructor's span count. For example,
          // 1200 / 2 gives 600, however often the count is recomputed.
          final int preferredColumnWidth = DisplayUtils.getPreferredWidth(context)
            / baseSpanCount;

          int bestColumnSpacing = Integer.MAX_VALUE;
          int bestColumnCount = spanCount;
          int previousColumnSpacing = Integer.MAX_VALUE;

          // Compute the column width for each span count value, and select the span count
          // whose column width is closest to the preferred column width
          for (int span = MINIMUM_SPAN_COUNT_INCREASE;
               span <= MAXIMUM_SPAN_COUNT_INCREASE;
               span++) {
            // Never fewer columns than the base, and at most eight more.
            int columnCount = spanCount + span;
            int columnSpacing = Math.abs((width / columnCount) - preferredColumnWidth);

            if (columnSpacing < bestColumnSpacing) {
              bestColumnSpacing = columnSpacing;
              bestColumnCount = columnCount;
            }
            else if (columnSpacing > previousColumnSpacing) {
              // Stops at the first widening gap after one that did not improve. With width 1080
              // and a preferred column of 600: 2 columns give a gap of 60, and 3 give a gap of
              // 240, so it stops and returns 2.
              break;
            }

            previousColumnSpacing = columnSpacing;
          }

          return bestColumnCount;
        }
      }
      else {
        // A new listener is added on each call while the width is 0. Each one removes itself after
        // its first layout.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
          new ColumnLayoutListener(recyclerView));
      }
    }

    return spanCount;
  }

  /**
   * ColumnLayoutListener is a ViewTreeObserver.OnGlobalLayoutListener that updates a
   * GridLayoutManager's span count once its RecyclerView has been laid out.
   *
   * @see ViewTreeObserver.OnGlobalLayoutListener
   */
  protected final class ColumnLayoutListener
    implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    /**
     * Constructor
     *
     * @param recyclerView the GridLayoutManager's RecyclerView
     */
    public ColumnLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // removeOnGlobalLayoutListener only exists from API 16. Earlier versions only have this
        // older name.
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      // Assumes the RecyclerView still uses a GridLayoutManager. Any other layout manager makes
      // this cast throw.
      GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
      int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);

      // Set the layoutManager span count to the new value
      layoutManager.setSpanCount(spanCount);
    }
  }

}
