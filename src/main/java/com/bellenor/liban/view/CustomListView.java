package com.bellenor.liban.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that can refuse overscroll and can stop scrolling by touch while still taking taps.
 */
public class CustomListView extends ListView {
  private boolean scrollingEnabled = true;

  public CustomListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setRefuseOverscroll(boolean refuseOverscroll) {
    setOverScrollMode(refuseOverscroll ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
  }

  public void setScrollingEnabled(boolean scrollingEnabled) {
    this.scrollingEnabled = scrollingEnabled;
  }

  /** Top of the first visible row relative to the list's top padding edge (0 or less), as setSelectionFromTop takes it. */
  public int getFirstVisiblePositionOffset() {
    View child = getChildAt(0);
    return child != null ? child.getTop() - getPaddingTop() : 0;
  }

  /** The first visible position, or the next one when less than half of the first row is visible. */
  public int getFirstVisiblePositionShownEnough() {
    View child = getChildAt(0);
    if (child != null && getChildCount() > 1 && child.getBottom() - getPaddingTop() < child.getHeight() / 2)
      return getFirstVisiblePosition() + 1;
    return getFirstVisiblePosition();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return scrollingEnabled && super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (!scrollingEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE)
      return true;
    return super.onTouchEvent(ev);
  }
}
