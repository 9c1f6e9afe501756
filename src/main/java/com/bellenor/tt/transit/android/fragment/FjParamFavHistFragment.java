/*
 * Shows a vertical list of saved journey parameters, either favorites or history as chosen by an
 * argument, and lets favorite rows be reordered by dragging a row's handle. The list is rebuilt
 * from the database whenever the registered change receiver fires, and that receiver is only
 * registered between onStart and onStop. A drag is armed by ACTION_DOWN on a handle, which sets
 * draggedRow. From then the outer frame intercepts the gesture, lifts the row out of the list, and
 * slides a blank placeholder between rows as the row passes their midpoints. On release the row
 * animates onto the placeholder and the database order is updated, while DragScroller auto-scrolls
 * the parent's ScrollView when the row nears its edges.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.view.PaddedFrameLayout;
import com.bellenor.liban.view.PaddedLinearLayout;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.bellenor.tt.transit.android.db.FjParamsDb.SavedFjParam;
import com.bellenor.tt.transit.android.view.FjParamRow;
import com.bellenor.tt.transit.android.view.FjParamRow.IFjParamRowCallbacks;
import com.google.common.collect.ImmutableList;

public class FjParamFavHistFragment extends BaseFragment {
	/**
	 * Page index reported back to the parent fragment whenever the list's measured height changes.
	 */
	private int tabPosition;
	private boolean isFav;
	
	private PaddedFrameLayout rootFrame;
	private PaddedLinearLayout root;
	
	private FjParamsDb db;
	
	/**
	 * Snapshot taken at the last rebuild; each row's tag is an index into this list, so it must
	 * match the rows currently shown.
	 */
	private ImmutableList<SavedFjParam> items = ImmutableList.of();
	
	/**
	 * Empty view that takes the lifted row's slot and height inside root, so the rows below keep
	 * their positions during a drag.
	 */
	private View dragPlaceHolder;
	/**
	 * Row's top within root at ACTION_DOWN; it becomes the lifted row's starting translation
	 * inside rootFrame.
	 */
	private float downTop;
	/**
	 * Touch y at ACTION_DOWN, converted from handle coordinates to frame coordinates (handle y
	 * plus root's top padding plus the row's top), so it can be compared with rootFrame's event y.
	 */
	private float downY;
	private int touchSlop;
	/**
	 * Non-null from handle ACTION_DOWN until the drag ends; while it is set, rootFrame intercepts
	 * every touch event.
	 */
	private FjParamRow draggedRow = null;
	/**
	 * Tells the handle listener whether rootFrame has taken over the gesture; if not, the handle
	 * clears the armed drag itself on up or cancel.
	 */
	private boolean draggingIntercepted = false;
	private int scrollMinDistanceFromEdge;
	private DragScroller scroller;
	
	/**
	 * Running settle animation, held so a database change can end it early; its end listener
	 * clears it.
	 */
	private Object animFinishFrag;
	
	
	public static FjParamFavHistFragment newInstance(boolean isFav, int tabPosition) {
		Bundle args = new Bundle();
		args.putBoolean("isFav", isFav);
		args.putInt("tabPosition", tabPosition);
		
		FjParamFavHistFragment ret = new FjParamFavHistFragment();
		ret.setArguments(args);	
		return ret;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isFav = getArguments().getBoolean("isFav");
		tabPosition = getArguments().getInt("tabPosition");
		
		rootFrame = new PaddedFrameLayout(getActivity()) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				logTouch(ev, "rootFrame.onInterceptTouch");
				
				// When interception starts, the triggering event is not delivered to this view's
				// onTouchEvent, so it is handled here directly before the gesture is claimed.
				if (draggedRow != null) {
					draggingIntercepted = true;
					onTouchEvent(ev);
					
					return true;
				}
				else {
					return super.onInterceptTouchEvent(ev);
				}
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				logTouch(event, "rootFrame.onTouch");
				
				if (draggedRow != null) {
					switch (event.getActionMasked()) {
						case MotionEvent.ACTION_MOVE:
							// The row is only lifted once the finger has moved at least touchSlop
							// vertically; after it is lifted, every move is processed.
							if (!(Math.abs(event.getY() - downY) < touchSlop) || draggedRow.getParent() == rootFrame) {
								int draggedRowInd;
								int draggedRowH = draggedRow.getHeight();
								
								if (draggedRow.getParent() == rootFrame) {
									draggedRowInd = root.indexOfChild(dragPlaceHolder);
								}
								else {
									// First real move: the row moves from root into rootFrame,
									// where its translation places it absolutely. The placeholder
									// takes its index with the same height, and ancestors such as
									// the ScrollView are told not to steal the gesture.
									draggedRowInd = root.indexOfChild(draggedRow);
									root.removeView(draggedRow);
									rootFrame.addView(draggedRow);
									draggedRow.setTranslationY(downTop);
									
									if (dragPlaceHolder.getParent() != null) {
										((ViewGroup)dragPlaceHolder.getParent()).removeView(dragPlaceHolder);
									}
									
									dragPlaceHolder.getLayoutParams().height = draggedRowH;
									root.addView(dragPlaceHolder, draggedRowInd);
									root.requestDisallowInterceptTouchEvent(true);
								}
								
								// Finger delta is added to the starting top and clamped to the
								// frame; e.g. downTop 120, downY 150 and event y 90 give 60.
								float newDraggedRowT = Math.max(0, Math.min(rootFrame.getHeight() - draggedRowH, downTop + (event.getY() - downY)));
								draggedRow.setTranslationY(newDraggedRowT);
								
								// Scans upward for the farthest row the dragged top has passed,
								// where passing means rising to that row's top plus half the
								// dragged height; with height 100, a row at top 0 is passed once
								// newTop is 50 or less.
								int newInd = -1;
								for (int i = draggedRowInd - 1; i >= 0; i--) {
									View loopChild = root.getChildAt(i);
									if (loopChild.getTop() + draggedRowH/2 < newDraggedRowT) break;
									newInd = i;
								}
								
								// Only when no upward move was found, scans downward: a row at top
								// 200 with dragged height 100 is passed once newTop reaches 150.
								int rootChildCount = root.getChildCount();
								if (newInd == -1) {
									for (int i = draggedRowInd + 1; i < rootChildCount; i++) {
										View loopChild = root.getChildAt(i);
										if (loopChild.getTop() - draggedRowH/2 > newDraggedRowT) break;
										newInd = i;
									}
								}
								
								// Removing the placeholder shifts later indexes by one, so a
								// downward move lands just after the passed row and an upward move
								// just before it.
								if (newInd != -1) {
									int newTop = root.getChildAt(newInd).getTop();
									root.removeView(dragPlaceHolder);
									root.addView(dragPlaceHolder, newInd);
								}
								else {
									int newTop = dragPlaceHolder.getTop();
								}
								
								// Walks up the parents, summing their tops, to express the row's
								// top in the ScrollView's content coordinates; the walk stops at
								// the ScrollView or at a parent that is not a View.
								View scrollViewCandidate = (View)draggedRow.getParent();
								int top = (int)newDraggedRowT;
								while (!(scrollViewCandidate instanceof ScrollView)) {
									top += scrollViewCandidate.getTop();
									if (!(scrollViewCandidate.getParent() instanceof View)) break;
									scrollViewCandidate = (View)scrollViewCandidate.getParent();
								}
								
								if (scrollViewCandidate instanceof ScrollView) {
									ScrollView scrollView = (ScrollView)scrollViewCandidate;
									int curScroll = scrollView.getScrollY();
									int screenH = scrollView.getHeight();
									int totalH = scrollView.getChildAt(0).getHeight();
									// Gaps between the row and the visible top and bottom edges of
									// the viewport; a negative gap means the row is already past
									// that edge.
									int topDistanceFromEdge = (top - curScroll);
									int bottomDistanceFromEdge = (curScroll + screenH) - (top + draggedRowH);
									
									// Within the edge zone and able to scroll up: any overshoot is
									// scrolled away at once. Speed then scales from 0 at the
									// zone's border to 1 at the edge, e.g. zone 270 and gap 90
									// give about 0.67.
									if (curScroll > 0 && topDistanceFromEdge < scrollMinDistanceFromEdge) {
										if (topDistanceFromEdge < 0) scrollView.scrollBy(0, topDistanceFromEdge);
										scroller.setSpeed((float)Math.max(0, scrollMinDistanceFromEdge - topDistanceFromEdge) / scrollMinDistanceFromEdge);
										scroller.changeScroll(-1);
									}
									else if (curScroll < totalH - screenH && bottomDistanceFromEdge < scrollMinDistanceFromEdge) {
										if (bottomDistanceFromEdge < 0) scrollView.scrollBy(0, -bottomDistanceFromEdge);
										scroller.setSpeed((float)Math.max(0, scrollMinDistanceFromEdge - bottomDistanceFromEdge) / scrollMinDistanceFromEdge);
										scroller.changeScroll(1);
									}
									else {
										scroller.changeScroll(0);
									}
								}
								else {
									scroller.changeScroll(0);
								}
							}
							
							return true;
							
						// If the row was never lifted, the drag just ends and the list is rebuilt;
						// otherwise the row slides onto the placeholder over 200 ms before the new
						// order is saved.
						case MotionEvent.ACTION_UP:
							scroller.changeScroll(0);
							
							if (draggedRow.getParent() != rootFrame) {
								draggedRow = null;
								draggingIntercepted = false;
								
								onFjParamsDbChangedReceiver.onFavHistChanged();
							}
							else {
								final int finalDraggedRowInd = root.indexOfChild(dragPlaceHolder);
								ObjectAnimator anim = ObjectAnimator.ofFloat(draggedRow, View.TRANSLATION_Y, dragPlaceHolder.getTop()).setDuration(200);
								anim.addListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										animFinishFrag = null;
										
										// The move is saved only if the item is still found in
										// favorites; the index captured at release is the target
										// position.
										int oldInd = db.getIndInFavorites(draggedRow.getSavedFjParam());
										int newInd = finalDraggedRowInd;
										if (oldInd >= 0) db.moveFav(oldInd, newInd);
										
										// The lifted row is dropped before the rebuild, and the
										// rebuild's removeAllViews clears the placeholder.
										rootFrame.removeView(draggedRow);
										draggedRow = null;
										draggingIntercepted = false;
										
										onFjParamsDbChangedReceiver.onFavHistChanged();
									}
								});
								animFinishFrag = anim;
								anim.start();
							}
							return true;
							
						// Cancel discards the drag without saving any order; the rebuild restores
						// the stored order.
						case MotionEvent.ACTION_CANCEL:
							scroller.changeScroll(0);
							
							rootFrame.removeView(draggedRow);
							draggedRow = null;
							draggingIntercepted = false;
							
							onFjParamsDbChangedReceiver.onFavHistChanged();
							return true;
					}
				}
				
				return super.onTouchEvent(event);
			}
		};
		rootFrame.setPaddedWidth(getResources().getDimensionPixelOffset(R.dimen.card_max_width));
		rootFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		
		root = new PaddedLinearLayout(getActivity()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Measures with an unspecified height so the list reports its full content height,
				// which the parent uses to size this tab's page.
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				
				if (getMeasuredHeight() > 0 && getParentFragment() != null) {
					((FjParamFragment)getParentFragment()).onPagerChildHeightChanged(tabPosition, getMeasuredHeight());
				}
			}
		};
		root.setPaddedWidth(getResources().getDimensionPixelOffset(R.dimen.card_max_width));
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		rootFrame.addView(root);

		db = GlobalContext.get().getFjParamsDb();
		dragPlaceHolder = new View(getActivity());
		dragPlaceHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		
		scroller = new DragScroller(getActivity());
		// Edge zone for auto-scroll is 90 dp converted to pixels.
		scrollMinDistanceFromEdge = (int)(90 * getResources().getDisplayMetrics().density);
		
		ViewConfiguration vc = ViewConfiguration.get(getActivity());
	    // Slop is two thirds of the platform's scaled touch slop minus one; e.g. 24 gives 15.
	    touchSlop = 2 * vc.getScaledTouchSlop() / 3 - 1;
	    
		return rootFrame;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		onFjParamsDbChangedReceiver.register(getActivity(), true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		onFjParamsDbChangedReceiver.unregister(getActivity());
	}
	
	private final FjParamsDb.OnFjParamsDbChangedReceiver onFjParamsDbChangedReceiver = new FjParamsDb.OnFjParamsDbChangedReceiver() {
		@Override
		public void onFavHistChanged() {
			// Ending the animation runs its end listener, which saves the move and calls this
			// method again in a nested call before the outer call continues.
			if (animFinishFrag != null) {
				((Animator)animFinishFrag).end();
			}
			
			if (dragPlaceHolder != null) {
				rootFrame.removeView(draggedRow);
				draggedRow = null;
				draggingIntercepted = false;
			}
			
			root.removeAllViews();
			
			Context context = root.getContext();
			// Rows are always recreated from a fresh database list rather than updated in place.
			items = isFav ? db.getFavItems() : db.getHistItems();
			
			for (int i = 0; i < items.size(); i++) {
				SavedFjParam item = items.get(i);
				
				FjParamRow row = new FjParamRow(context);
				row.setTag(i);
				// The star is shown set on the favorites tab, and on the history tab when the item
				// is also a favorite.
				row.setSavedFjParam(item, isFav || db.isInFavorites(item));
				// A drag handle is only shown on the favorites tab with at least two rows, since
				// one row has nothing to reorder.
				row.setHandleVisible(isFav && items.size() > 1);
				row.setIFjParamRowCallbacks(rowCallbacks);
				
				ViewUtils.setBackgroundResourceKeepPadding(row, R.drawable.list_selector_holo_light);
				row.setClickable(true);
				row.setFocusable(true);
				row.setOnClickListener(onRowClickListener);
				
				row.getHandle().setOnTouchListener(onHandleTouchListener);
				
				root.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
	};
	
	private final IFjParamRowCallbacks rowCallbacks = new IFjParamRowCallbacks() {
		@Override
		public void onFavoriteChange(FjParamRow row, boolean favorite) {
			SavedFjParam item = row.getSavedFjParam();
			
			// Cancels a pending delayed removal for this item, so starring it again within 500 ms
			// keeps it.
			handler.removeMessages(1, item);
			
			GlobalContext.get().getAnalytics().sendEvent(isFav ? "FjParamFav" : "FjParamHist", "OnTap:FavHistStar", getGaLabel(item), favorite ? 1L : 0L);
			
			if (favorite) {
				row.animate().cancel();
				row.setAlpha(1);
				if (!db.isInFavorites(item)) db.addToFavorites(item);
			}
			else {
				if (isFav) {
					// On the favorites tab the row fades out and is removed from the database 500
					// ms later, leaving time to undo; history rows are unstarred at once.
					row.animate().alpha(0).setDuration(500).start();
					
					handler.sendMessageDelayed(handler.obtainMessage(1, 0, 0, item), 500);
				}
				else db.removeFromFavorites(item);
			}
		}

		@Override
		public void onBtnFillClick(FjParamRow row) {
			SavedFjParam item = row.getSavedFjParam();
			FjParamFragment fjParamFragment = (FjParamFragment)getParentFragment();
			
			GlobalContext.get().getAnalytics().sendEvent(isFav ? "FjParamFav" : "FjParamHist", "OnTap:FavHistFill", getGaLabel(item), 0L);
			
			// The form is only filled while the parent fragment is resumed; taps at other times
			// only send the analytics event.
			if (fjParamFragment != null && fjParamFragment.isResumed()) {
				fjParamFragment.fillForm(item.getParam(), true);
				GlobalContext.get().getCommonDb().setSelectedGroupId(item.getGroupId());
				fjParamFragment.scrollToStart();
			}
		}
	};
	
	/**
	 * Label is the analytics ids of the first place of the first group and of the last group,
	 * joined by "|".
	 */
	private String getGaLabel(SavedFjParam item) {
		return item.getParam().getPathInfo().getPlaceAt(0, 0).getPlaceId().getGoogleAnalyticsId() + "|"
				+ item.getParam().getPathInfo().getPlaceAt(item.getParam().getPathInfo().getPlaceGroupCount() - 1, 0).getPlaceId().getGoogleAnalyticsId();
	}
	
	/**
	 * Message code 1 carries the item whose delayed favorite removal is now due.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.what == 1) {
				SavedFjParam item = (SavedFjParam)msg.obj;
				db.removeFromFavorites(item);
			}
		}
	};
	
	private final View.OnClickListener onRowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag was set to the row's index in items during the last rebuild.
			SavedFjParam item = items.get((Integer)v.getTag());
			FjParamFragment fjParamFragment = (FjParamFragment)getParentFragment();
			
			GlobalContext.get().getAnalytics().sendEvent(isFav ? "FjParamFav" : "FjParamHist", "OnTap:FavHistItem", getGaLabel(item), 0L);
			
			if (fjParamFragment != null && fjParamFragment.isResumed()) {
				fjParamFragment.fillForm(item.getParam(), false);
				GlobalContext.get().getCommonDb().setSelectedGroupId(item.getGroupId());
				fjParamFragment.onPreFindJourneys();
			}
		}
	};
	
	
	private void logTouch(MotionEvent ev, String name) {
	}
	
	private final View.OnTouchListener onHandleTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			logTouch(event, "Handle.onTouch");
			
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// The handle's direct parent is assumed to be the row itself.
					FjParamRow parentRow = (FjParamRow)v.getParent();
					
					downTop = parentRow.getTop();
					downY = event.getY() + root.getPaddingTop() + parentRow.getTop();
					draggedRow = parentRow;
					draggingIntercepted = false;
					
					// The row gets a plain white background while dragged; rows rebuilt afterwards
					// get the selector background again.
					ViewUtils.setBackgroundResourceKeepPadding(parentRow, android.R.color.white);
					
					return true;
					
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// A tap without movement never reaches rootFrame's drag handling, so the armed
					// drag is cleared here; once rootFrame has taken over, it finishes the drag.
					if (!draggingIntercepted) {
						parentRow = (FjParamRow)v.getParent();
						draggedRow = null;
						draggingIntercepted = false;
						
						return true;
					}
					else return false;
			}
			
			return false;
		}
	};
	
	/**
	 * Runnable that reposts itself on the ScrollView while a direction is set. It scrolls the
	 * content by a distance computed from elapsed time and speed, and moves the row's translation
	 * by the same amount so it stays under the finger.
	 */
	private class DragScroller implements Runnable {
		private int scrollDir;
		private long lastTime;
		private float speed;
		
		private final int minSpeedPxPerSec;
		private final int maxSpeedPxPerSec;
		
		public DragScroller(Context context) {
			float density = context.getResources().getDisplayMetrics().density;
			minSpeedPxPerSec = (int)(10 * density);
			maxSpeedPxPerSec = (int)(500 * density);
		}
		
		/**
		 * Acts only when the direction changes; direction 0 removes pending runs, and any other
		 * value records the start time and posts the first run.
		 */
		public void changeScroll(int dir) {
			if (dir != scrollDir) {
				scrollDir = dir;
				ScrollView scrollView = getScrollViewIfCan();
				if (dir == 0) {
					scrollView.removeCallbacks(this);
				}
				else {
					lastTime = SystemClock.uptimeMillis();
					scrollView.post(this);
				}
			}
		}
		
		public void setSpeed(float speed) {
			this.speed = speed;
		}
		
		@Override
		public void run() {
			ScrollView scrollView = getScrollViewIfCan();
			
			if (scrollDir != 0 && scrollView != null && draggedRow != null) {
				long nowTime = SystemClock.uptimeMillis();
				
				if (nowTime - lastTime > 0) {
					// Elapsed time is capped at 500 ms so a stalled frame cannot cause a large
					// jump.
					int deltaMs = (int)Math.min(500, nowTime - lastTime);
					// Speed in px/s is min plus (max minus min) times speed; at density 2 and
					// speed 0.5 this is 510 px/s, so 16 ms gives round(8.16) = 8 px.
					int scrollDist = Math.round(deltaMs * (minSpeedPxPerSec + ((maxSpeedPxPerSec - minSpeedPxPerSec) * speed)) / 1000);
					if (scrollDir == -1) scrollDist = -scrollDist;
					
					int oldTop = (int)draggedRow.getTranslationY();
					// Row movement is clamped to the frame, and the content scrolls only by the
					// distance the row actually moved.
					int newTop = Math.max(0, Math.min(rootFrame.getHeight() - draggedRow.getHeight(), oldTop + scrollDist));
					
					int d = newTop - oldTop;
					
					scrollView.scrollBy(0, d);
					draggedRow.setTranslationY(newTop);
				}
				
				lastTime = nowTime;
				// Keeps reposting until the direction is 0, the drag ends or no ScrollView is
				// found.
				scrollView.post(this);
			}
		}
		
		/**
		 * The ScrollView comes from the parent fragment, and this returns null when there is no
		 * parent fragment.
		 */
		ScrollView getScrollViewIfCan() {
			return getParentFragment() != null ? ((FjParamFragment)getParentFragment()).getScrollView() : null; 
		}
	}
	
}
