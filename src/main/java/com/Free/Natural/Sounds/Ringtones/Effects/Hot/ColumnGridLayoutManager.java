package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Automatically adjusts the number of span columns in the GridLayoutManager
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
  protected final class GridLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public GridLayoutListener(final RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    } // end constructor

    @Override
    public final void onGlobalLayout()
    {
      // The listener is removed on its first call so the span count is recomputed only once per
      // layout pass; the method was renamed in Jelly Bean, so the older name is used before it.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      else
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

      // Recomputes from the span count stored in this manager, not from the current count, which
      // is applied without replacing the stored one.
      final int newSpanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
      ColumnGridLayoutManager.super.setSpanCount(newSpanCount);
    } // end onGlobalLayout
  } // end class GridLayoutListener

  protected int spanCount;
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(final Context context, final int spanCount)
  {
    super(context, spanCount);
  } // end constructor

  protected final int computeSpanCount(final int spanCount)
  {
    final RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null)
      return spanCount;
    // A width of zero means the view has not been laid out yet, so a one-shot listener recomputes
    // later and the current count is kept for now.
    if (recyclerView.getWidth() == 0)
    {
      // Recompute once the view has been laid out.
      final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
      viewTreeObserver.addOnGlobalLayoutListener(new GridLayoutListener(recyclerView));
      return spanCount;
    } // end if
    final Context context = recyclerView.getContext();
    if (LayoutUtils.isAdaptiveGrid(context))
    {
      // Choose the span count whose column width is closest to the target column width,
      // stopping as soon as the difference starts growing.
      final int viewWidthPixels = recyclerView.getWidth();
      int currentSpanCount = spanCount;
      int bestSpanCount = spanCount;
      int currentResidual = 0;
      int bestResidual = Integer.MAX_VALUE;
      int previousResidual = Integer.MAX_VALUE;
      // The target width is the reference grid width split into the requested number of columns;
      // e.g. 1200 / 3 gives 400 px.
      final int targetColumnWidth = LayoutUtils.getReferenceGridWidth(context) / spanCount;
      final int maxIterations = 9;
      // Tries at most 9 counts from spanCount upward; e.g. on a 1000 px view with target 400, 3
      // columns give 333 (residual 67), 4 give 250 (residual 150), so the loop stops and 3 is
      // kept.
      for (int i = 0; i < maxIterations; ++i)
      {
        final int newColumnWidth = viewWidthPixels / currentSpanCount;
        currentResidual = Math.abs(newColumnWidth - targetColumnWidth);
        if (currentResidual < bestResidual)
        {
          bestResidual = currentResidual;
          bestSpanCount = currentSpanCount;
        } // end if
        else if (currentResidual > previousResidual)
          break;

        previousResidual = currentResidual;
        ++currentSpanCount;
      } // end for

      return bestSpanCount;
    } // end if
    else
    {
      // Otherwise keep the requested span count.
      return spanCount;
    } // end else
  } // end computeSpanCount

  @Override
  public void onAttachedToWindow(final RecyclerView view)
  {
    super.onAttachedToWindow(view);

    recyclerViewRef = new WeakReference<RecyclerView>(view);
    final int newSpanCount = computeSpanCount(this.spanCount);
    super.setSpanCount(newSpanCount);
  } // end onAttachedToWindow

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(view, recycler);

    // The reference is cleared so a detached view is not kept, and computeSpanCount then returns
    // the count unchanged.
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  } // end onDetachedFromWindow

  @Override
  public void setSpanCount(final int spanCount)
  {
    super.setSpanCount(spanCount);
    // The requested count is stored so later recomputations start from it, not from an adapted
    // count.
    this.spanCount = spanCount;
  } // end setSpanCount

} // end class ColumnGridLayoutManager
