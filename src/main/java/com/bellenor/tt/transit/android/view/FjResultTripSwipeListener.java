/*
 * Lets the user drag a trip row in a ListView sideways to switch to the previous or next trip
 * section of the same wrapper. ACTION_DOWN hit-tests two levels of children to find the touched
 * view tagged with a ViewHolderTrip. Once a move is mostly horizontal and past touch slop, the
 * list and refresh layout get a cancel, and initSwipe swaps the row for a horizontal container
 * holding it and its sibling side by side. The container scrolls with the finger. ACTION_UP
 * animates either to the sibling (confirmSwipe) or back (cancelSwipe), and endSwipe puts the
 * chosen row in place, returns the other holder to the cache and clears the gesture state.
 */
package com.bellenor.tt.transit.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$DelayInfoCache;
import com.bellenor.tt.transit.android.common.GlobalContext;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class FjResultTripSwipeListener implements View.OnTouchListener {

	private static final String TAG = FjResultTripSwipeListener.class.getSimpleName();

	/**
	 * Slop and fling limits come from ViewConfiguration for the list's context.
	 */
	private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;
    
	private SwipeRefreshLayout swipeRefreshLayout;
	private FjResultJourney.FjResultJourneyViewCache cache;
	private ListView mListView;
	private TripSwipeCallbacks mCallbacks;
	private GlobalContext gct;
	private LinearLayout mScrollCont;
	/**
	 * Starts at 1 as a sentinel; onTouch re-reads the list width while this is below 2, that is
	 * until the list has been measured.
	 */
	private int mViewWidth = 1;
	
	// Fixed properties
    private boolean mPaused; // Whether or not listview is in the "paused" state

    // Transient properties
    private float mDownX;
    /**
     * Per-gesture state, cleared by resetSwipe.
     */
    private float mDownY;
    private View mDownView;
    private boolean mSwiping;
    /**
     * True when the finger moves left (deltaX < 0), meaning the sibling is the next section.
     */
    private boolean mSwipeNext;
    private VelocityTracker mVelocityTracker;
    /**
     * Signed slop subtracted from deltaX so the container starts scrolling from zero when the
     * swipe begins instead of jumping by the slop.
     */
    private int mSwipingSlop;
    /**
     * scrollX values that show the current trip (start) and the sibling (end).
     */
    private int mScrollOffsetStart;
    private int mScrollOffsetEnd;
    
    /**
     * The running settle animation, kept so a new touch on the container can end it at once.
     */
    private Animator currAnim;
    private FjResultJourney.ViewHolderTrip mTripCurr; 
    private FjResultJourney.ViewHolderTrip mTripSibling;
    
	
    public FjResultTripSwipeListener(ListView listView, SwipeRefreshLayout swipeRefreshLayout, FjResultJourney.FjResultJourneyViewCache cache, TripSwipeCallbacks callbacks) {
    	this.gct = GlobalContext.get();
    	this.swipeRefreshLayout = swipeRefreshLayout;
    	this.cache = cache;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The system minimum is multiplied by 16, so only fast flings count as a swipe.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
        
        // One container is created here and reused for every swipe.
        mScrollCont = new LinearLayout(listView.getContext());
        mScrollCont.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
    
    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }
    /**
     * Disables swiping while the list is being scrolled by touch and re-enables it when the list
     * is idle or flinging.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
        	@Override
        	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        		setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        	}

        	@Override
        	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	}
        };
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (mViewWidth < 2)
            mViewWidth = mListView.getWidth();
		
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            if (mPaused)
                return false;

            // Find the child view that was touched (perform a hit test)
            Rect rect = new Rect();
            
            int childCount = mListView.getChildCount();
            int[] listViewCoordinates = new int[2];
            mListView.getLocationOnScreen(listViewCoordinates);
            // Converts raw screen coordinates to list-relative ones, because child hit rects are
            // in the parent's coordinates.
            int x = (int)ev.getRawX() - listViewCoordinates[0];
            int y = (int)ev.getRawY() - listViewCoordinates[1];
            
            for (int i = 0; i < childCount; i++) {
            	View child = mListView.getChildAt(i);
                child.getHitRect(rect);
                if (rect.contains(x, y)) {
                	// Each list item is a ViewGroup whose children are trip rows, so coordinates
                	// are re-based on the item and its children are hit-tested.
                	if (child instanceof ViewGroup) {
                		ViewGroup viewGroup = (ViewGroup)child;
                		viewGroup.getLocationOnScreen(listViewCoordinates);
                		
		                x = (int)ev.getRawX() - listViewCoordinates[0];
		                y = (int)ev.getRawY() - listViewCoordinates[1];
                		childCount = viewGroup.getChildCount();
			            for (int j = 0; j < childCount; j++) {
			            	child = viewGroup.getChildAt(j);
			            	child.getHitRect(rect);
			            	if (rect.contains(x, y)) {
			            		// Ending the animation runs endSwipe synchronously, which replaces
			            		// the container with a trip view at the same index, so the child
			            		// is fetched again at index j.
			            		if (child == mScrollCont && currAnim != null) {
			            			currAnim.end();
			            			currAnim = null;
			            			child = viewGroup.getChildAt(j);
			            		}
			            		
				            	Object childTag = child.getTag();
				            	// Only views tagged with a ViewHolderTrip can start a swipe.
				            	if (childTag instanceof FjResultJourney.ViewHolderTrip)
				            		mDownView = child;
				            	
			            		break;
			            	}
			            }
                	}
                	
                	break;
                }
            }
            
            // The velocity tracker is started only when a trip row was hit; MOVE and UP ignore
            // gestures without one.
            if (mDownView != null) {
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                if (mVelocityTracker != null)
                    mVelocityTracker.recycle();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
            }
            // Returning false lets the list still handle the down event for its normal scrolling
            // and clicks.
            return false;
        }

        case MotionEvent.ACTION_CANCEL: {
            cancelSwipe();
            break;
        }

        case MotionEvent.ACTION_UP: {
            if (mVelocityTracker == null)
                break;

            float deltaX = ev.getRawX() - mDownX;
            mVelocityTracker.addMovement(ev);
            // Velocity in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocityX = mVelocityTracker.getXVelocity();
            float absVelocityX = Math.abs(velocityX);
            float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
            boolean swipe = false;
            boolean swipeNext = false;
            // A drag past half the width confirms the swipe whatever the speed: width 1080 and
            // deltaX -600 swipes.
            if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                swipe = true;
                swipeNext = deltaX > 0;
                
            } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity && absVelocityY < absVelocityX
                    && mSwiping) {
                // swipe only if flinging in the same direction as dragging
                swipe = (velocityX < 0) == (deltaX < 0);
                swipeNext = mVelocityTracker.getXVelocity() > 0;
            }
            if (swipe) {
            	confirmSwipe();
            } else {
            	cancelSwipe();
            }
            
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            if (mVelocityTracker == null || mPaused)
                break;

            mVelocityTracker.addMovement(ev);
            float deltaX = ev.getRawX() - mDownX;
            float deltaY = ev.getRawY() - mDownY;
            // A swipe starts when |deltaX| > slop and |deltaY| < |deltaX|/2: slop 24, deltaX -40
            // and deltaY 15 starts one, since 15 < 20.
            if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
            	FjResultJourney.ViewHolderTrip tc = (FjResultJourney.ViewHolderTrip)mDownView.getTag();
            	FjResultJourney.FjJourneySectionTrip cs = tc.getTrip();
            	FjResultJourney.FjJourneySectionTripWrp tripWrp = cs.getTripWrp();
            	mSwipeNext = deltaX < 0f;
            	
            	// A copy of this event, sent as CANCEL, makes the list and refresh layout drop
            	// their own tracking of this gesture.
            	MotionEvent cancelEvent = MotionEvent.obtain(ev);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                mListView.onTouchEvent(cancelEvent);
                swipeRefreshLayout.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
                
                // Proceeds only if a sibling exists in that direction; otherwise resetSwipe clears
                // the tracker, so later moves of this gesture are ignored.
                if (mSwipeNext ? cs.getIndInTripWrp() + 1 < tripWrp.getTripSections().size() : cs.getIndInTripWrp() - 1 >= 0) {
                	mTripCurr = tc;
                	mSwiping = true;
                	mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                	// Stops parent views from intercepting the rest of the gesture.
                	mListView.requestDisallowInterceptTouchEvent(true);
                	RelativeLayout tcView = mTripCurr.getView();
                	// Going next, the current trip sits on the left, so scrollX runs from 0 to the
                	// width; going back, the sibling is on the left, so it runs from the width to
                	// 0.
                	mScrollOffsetStart = mSwipeNext ? 0 : tcView.getWidth();
                	mScrollOffsetEnd = mSwipeNext ? tcView.getWidth() : 0;
                	mTripSibling = initSwipe(gct, mTripCurr, mSwipeNext, mScrollCont, mCallbacks, cache);
                } else {
            		resetSwipe();
            	}
            }
            
            if (mSwiping) {
            	// Going next with slop 24, mSwipingSlop is -24 and deltaX -124 gives scrollX 100.
            	// Going back with width 1080, deltaX 124 gives -(124-24)+1080 = 980. Returning
            	// true consumes the move.
            	mScrollCont.scrollTo((int)(-1 * (deltaX - mSwipingSlop)) + mScrollOffsetStart, 0);
            	return true;
            }
            break;
        }
        }
        return false;
	}
	
	
	/**
	 * Ends any swipe at once without animation and clears the gesture state.
	 */
	public void cancelSwipeNowIfAny() {
		endSwipe(true);
	}
	
	/**
	 * Builds the side-by-side container in place of tc's view. tc's view must be attached to a
	 * parent, and a sibling must exist at the index one step in the given direction.
	 */
	public static FjResultJourney.ViewHolderTrip initSwipe(
			GlobalContext gct, FjResultJourney.ViewHolderTrip tc, boolean goingNext, 
			LinearLayout scrollCont, TripSwipeCallbacks callbacks, FjResultJourney.FjResultJourneyViewCache cache) {
		RelativeLayout tcView = tc.getView();
		int w = tcView.getWidth();
    	int h = tcView.getHeight();
    	
    	FjResultJourney.FjJourneySectionTrip cs = tc.getTrip();
    	FjResultJourney.FjJourneySectionTripWrp tripWrp = cs.getTripWrp();
    	
    	// The container takes the current row's height so the list item does not jump when the
    	// rows are swapped.
    	scrollCont.getLayoutParams().height = h;
    	
    	// Get Sibling
    	scrollCont.removeAllViews();
    	ViewGroup parent = (ViewGroup)tcView.getParent();
    	int tcViewInd = parent.indexOfChild(tcView);
    	parent.removeView(tcView);
    	// Both rows are pinned to the measured row width so each fills exactly one row width
    	// inside the horizontal container.
    	tcView.getLayoutParams().width = w;
    	
    	FjResultJourney.FjJourneySectionTrip sibling = tripWrp.getTripSections().get(cs.getIndInTripWrp() + (goingNext ? 1 : -1));
    	callbacks.onScrollStart(sibling);
    	
    	// reset delay info
    	if (CmnOnlineInfo$DelayInfoCache.shouldRetrieveNewDelayInfo(gct, sibling.getDelaySpec(), sibling.getDelayInfo(), sibling.getTrip().getInDateTime()))
    		sibling.setDelayInfo(CmnOnlineInfo$DelayInfoCache.getDelayInfoLoading(sibling.getDelaySpec(), sibling.getDelayInfo()));
    	
    	// Gets the sibling's holder from the cache, reusing the current row's first/last flags and
    	// journey view.
    	FjResultJourney.ViewHolderTrip tcSibling = cache.loadTrip(scrollCont, sibling, tc.getIsFirst(), tc.getIsLast(), 
    			sibling.getDelayInfo() != null && sibling.getDelaySpec().canShowDelayNow(gct, sibling.getTrip().getInDateTime()), 
    			tc.getJourneyView(), tripWrp.getJourneyData().getPossibleBoardTime(tripWrp.getIndInJourney()));

    	tcSibling.getView().getLayoutParams().width = w;
    	// Child order matches the scroll offsets chosen in onTouch: the sibling goes on the right
    	// when going next and on the left otherwise.
    	if (goingNext) {
    		scrollCont.addView(tcView);
        	scrollCont.addView(tcSibling.getView());
    	} else {
    		scrollCont.addView(tcSibling.getView());
        	scrollCont.addView(tcView);
    	}
    	
    	LogUtils.d(TAG, "mScrollCont added to parent");
    	// The container takes the row's old index, so the list order is unchanged.
    	parent.addView(scrollCont, tcViewInd);
    	return tcSibling;
	}
	
	
	/**
	 * Animates back to the start offset and then restores the current row via endSwipe(true); with
	 * no sibling it only clears state.
	 */
	private void cancelSwipe() {
		if (mTripSibling != null) {
			// Scroll back to the current trip, then restore it in place
	        ObjectAnimator anim = ObjectAnimator.ofInt(mScrollCont, "scrollX", mScrollCont.getScrollX(), mScrollOffsetStart).setDuration(mAnimationTime);
	        anim.addListener(new AnimatorListenerAdapter() {
	           @Override
	           public void onAnimationCancel(Animator animation) {
	             onAnimationEnd(animation);
	           }

	           @Override
	           public void onAnimationEnd(Animator animation) {	        	   
	        	   super.onAnimationEnd(animation);
	        	   currAnim = null;
	        	   endSwipe(true);
	           }
	        });
	        anim.start();
	        // Stored so a new ACTION_DOWN on the container can end the animation immediately.
	        currAnim = anim;
		} else { 
			resetSwipe();
		}
	}
	
	
	private void confirmSwipe() {
		if (mTripSibling != null) {
			AnimatorSet set = new AnimatorSet();
	         
			ObjectAnimator scrollAnim = ObjectAnimator.ofInt(mScrollCont, "scrollX", mScrollCont.getScrollX(), mScrollOffsetEnd).setDuration(mAnimationTime);
			
	        // When the two rows differ in height, the container height is animated to the
	        // sibling's height after the scroll finishes.
	        if (mTripCurr.getView().getHeight() != mTripSibling.getView().getHeight()) {
	        	ValueAnimator heightAnim = ValueAnimator.ofInt(mTripCurr.getView().getHeight(), mTripSibling.getView().getHeight());
	        	heightAnim.setDuration(mAnimationTime);
	        	heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        	     @Override
	        	     public void onAnimationUpdate(ValueAnimator animation) {
	        	          Integer value = (Integer)animation.getAnimatedValue();
	        	          mScrollCont.getLayoutParams().height = value;
	        	          mScrollCont.requestLayout();
	        	     }
	        	});
	        	
	        	set.playSequentially(scrollAnim, heightAnim);
	        } else {
	        	set.play(scrollAnim);
	        }

	        set.addListener(new AnimatorListenerAdapter() {
	           @Override
	           public void onAnimationCancel(Animator animation) {
	             onAnimationEnd(animation);
	           }

	           @Override
	           public void onAnimationEnd(Animator animation) {
	        	   super.onAnimationEnd(animation);
	        	   currAnim = null;
	        	   endSwipe(false);
	           }
	        });
	        set.start();
	        currAnim = set;
		} else { 
			resetSwipe();
		}
	}
	
	/**
	 * Restores both rows to full width, removes the container and puts the kept view at its index,
	 * and returns the other holder to the cache. The container's parent must be a FjResultJourney.
	 * On confirm, it also records the sibling as the wrapper's current section, lets the parent
	 * repair itself and notifies the callbacks.
	 */
	private void endSwipe(boolean cancel) {
		if (mTripSibling != null) {
			mTripCurr.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        	mTripSibling.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        	
        	mScrollCont.removeAllViews();
        	
        	FjResultJourney parent = (FjResultJourney)mScrollCont.getParent();
        	if (parent == null)
        		LogUtils.d(TAG, "mScrollCont parent == NULL !!!");
        	int tcViewInd = parent.indexOfChild(mScrollCont);
        	
        	LogUtils.d(TAG, "mScrollCont removing from parent");
        	parent.removeView(mScrollCont);
     
        	parent.addView(cancel ? mTripCurr.getView() : mTripSibling.getView(), tcViewInd);
        	cache.save(cancel ? mTripSibling : mTripCurr);
        	
        	if (!cancel) {
	        	mTripSibling.getTrip().getTripWrp().setCurrTripSectionInd(mTripSibling.getTrip().getIndInTripWrp());
	        	
	        	parent.repairAfterTripChange(mTripSibling.getTrip().getTripWrp());
	        	mCallbacks.onTripChanged(mTripSibling.getTrip().getTripWrp());
        	}
        }
        
        // Runs in every case, so the gesture state is cleared even when no swipe was set up.
        resetSwipe();
	}
	
	/**
	 * Clears only per-gesture state; mPaused, currAnim and the container's scroll position are
	 * left as they are.
	 */
	private void resetSwipe() {
		if (mVelocityTracker != null)
            mVelocityTracker.recycle();
		mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mSwiping = false;
        mTripCurr = null;
        mTripSibling = null;
	}
	
	
	public interface TripSwipeCallbacks {
		public void onTripChanged(FjResultJourney.FjJourneySectionTripWrp tripWrp);
		public void onScrollStart(FjResultJourney.FjJourneySectionTrip newTrip);
	}
}
