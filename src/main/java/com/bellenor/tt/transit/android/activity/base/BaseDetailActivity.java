/*
 * Base screen for detail views that pairs a header and scrollable content with a lazily created
 * map fragment, in one of two layouts chosen by a shared preference. Single-pane mode means the
 * layout contains a VerticalSlidingPage, which slides away to reveal the map; without it, a left
 * column sits beside the map. onCreate binds the views, wires the sliding-page listeners and
 * restores the open state. The map fragment is created in onStart in dual-pane mode, and in
 * single-pane mode when the page first finishes opening or when showContent asks for it. Public
 * setters defer themselves through addPendingTask until fragments can be committed, and
 * refreshMapState keeps the map's paddings, buttons and preview mode in step with the layout.
 */
package com.bellenor.tt.transit.android.activity.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.bellenor.liban.view.BoundedFrameLayout;
import com.bellenor.liban.view.Common$OnScrollChangedListener;
import com.bellenor.liban.view.Common$OnSizeChangedListener;
import com.bellenor.tt.transit.android.view.VerticalSlidingPage;
import com.bellenor.tt.transit.android.view.VerticalSlidingPage$OnOpenChangedFinishedListener;
import com.bellenor.tt.transit.android.view.VerticalSlidingPage$OnOpenChangedListener;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.fragment.BaseDetailMapFragment;
import com.bellenor.tt.transit.android.fragment.BaseMapFragment;
import com.bellenor.tt.transit.android.map.CustomMapFragment;
import com.bellenor.tt.transit.android.utils.AnimationUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.MapHeaderOverlay;
import com.google.android.gms.maps.GoogleMap;

/**
 * Subclasses build the map fragment through onCreateEmptyMapFragment and drive loading through
 * showContent; the activity listens for the map being shown and for full-screen state changes.
 */
public abstract class BaseDetailActivity extends BaseActivityWithDrawer implements CustomMapFragment.OnMapShowListener, BaseMapFragment.OnFullScreenChangedListener
{	
	/**
	 * Frame for the loaded content that offers every touch event to one preferred view before its
	 * own children get it.
	 */
	public static class CustomFrameLayout extends FrameLayout
	{
		private MapHeaderOverlay mapHeaderOverlay;
		private View prefferedView;
		
		public CustomFrameLayout(Context context, AttributeSet attrs)
		{
			this(context, attrs, 0);
		}

		public CustomFrameLayout(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}
		
		public void setPrefferedView(View prefferedView, MapHeaderOverlay mapHeaderOverlay)
		{
			this.prefferedView = prefferedView;
			this.mapHeaderOverlay = mapHeaderOverlay;
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent event)
		{			
			// The preferred view gets the event first while the overlay position is below
			// 0.999999, so a position of 1 within float error skips it. When the preferred view
			// consumes the event, dispatch stops there; otherwise normal dispatch runs.
			if (prefferedView != null && (mapHeaderOverlay == null || mapHeaderOverlay.getPosition() < 0.999999f))
			{
				if (prefferedView.dispatchTouchEvent(event))
					return true;
			}
			
			return super.dispatchTouchEvent(event);
		}
	}
	
	/**
	 * Keys are prefixed with the class name so they cannot clash with keys a subclass puts in the
	 * same bundle or fragment manager.
	 */
	private static final String TAG = BaseDetailActivity.class.getName();
    private static final String MAP_FRAGMENT_TAG = TAG + ".MAP_FRAGMENT_TAG";
    private static final String BUNDLE_WAS_SINGLE_PANE_MODE = TAG + ".BUNDLE_WAS_SINGLE_PANE_MODE";
    private static final String BUNDLE_OPEN = TAG + ".BUNDLE_OPEN";
	
    private GlobalContext gct;
    private LoadingView loadingView;
    private CustomFrameLayout loadedView;
    private View leftColumn;
    private ViewGroup mapOuterFrame;
    private View mapShadowBar;
    private MapHeaderOverlay mapHeaderOverlay;
    private View headerFrameParent;
    private LinearLayout headerFrame;
    private View headerFrameMapPlaceholder;
    private VerticalSlidingPage verticalSlidingPage;
    private View contentParent;
    private BoundedFrameLayout scrollContentFrame;
    private LoadingView loadingViewContent;
    
    private View handle;
    private BaseDetailMapFragment mapFragment;
    /**
     * Pixel height of the header. It divides content scroll into an overlay position and sets the
     * sliding page's open offset, so both must be recomputed whenever it changes.
     */
    private int headerHeight;
    private int handleHeight;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	gct = GlobalContext.get();
    	// The preference picks one of two layouts, and which views exist depends on it. Views
    	// missing from the chosen layout leave their fields null, which is how isSinglePaneMode is
    	// decided.
    	setContentView(gct.getSharedPrefDb().getLayoutWithOptMapRid(R.layout.base_detail_fragment_1, R.layout.base_detail_fragment_2));

        loadingView = (LoadingView)findViewById(R.id.loading_view);
        loadedView = (CustomFrameLayout)findViewById(R.id.loaded_view);
        leftColumn = findViewById(R.id.left_column);

        mapOuterFrame = (ViewGroup)findViewById(R.id.map_outer_frame);
        mapShadowBar = findViewById(R.id.map_shadow_bar);
        mapHeaderOverlay = (MapHeaderOverlay)findViewById(R.id.map_header_overlay);
        headerFrameParent = findViewById(R.id.header_frame_parent);
        headerFrame = (LinearLayout)findViewById(R.id.header_frame);
        // Layouts without a separate header parent resize and hide the header frame itself.
        if(headerFrameParent == null)
        	headerFrameParent = headerFrame;
        headerFrameMapPlaceholder = findViewById(R.id.header_frame_map_placeholder);
        verticalSlidingPage = (VerticalSlidingPage)findViewById(R.id.vertical_sliding_page);
        contentParent = findViewById(R.id.content_parent);
        scrollContentFrame = (BoundedFrameLayout)findViewById(R.id.scroll_content_frame);
        loadingViewContent = (LoadingView)findViewById(R.id.loading_view_content);
        
        handle = findViewById(R.id.handle);
        
        // The overlay is passed as both the preferred touch target and the source of the position
        // that gates it.
        loadedView.setPrefferedView(mapHeaderOverlay, mapHeaderOverlay);
        // Lets the window compute a transparent region for the map frame, which matters for the
        // surface-backed map drawn beneath the views.
        mapOuterFrame.requestTransparentRegion(mapOuterFrame);
        headerHeight = getResources().getDimensionPixelOffset(R.dimen.map_header_height);
        handleHeight = getResources().getDimensionPixelOffset(R.dimen.map_header_handle_height);

        // After recreation the fragment manager restores the map fragment under its tag, but the
        // listeners live only in memory, so they are attached again here.
        mapFragment = (BaseDetailMapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if(mapFragment != null) 
        	setupMapFragmentListeners(mapFragment);
        
        // Jsme v single pane modu?
        if(isSinglePaneMode())
        {
	        // Nastaveni offsetu
	        verticalSlidingPage.setOnSizeChangedListener(new Common$OnSizeChangedListener()
	        {
	        	@Override
				public void onSizeChanged(int w, int h, int oldw, int oldh)
				{
	        		// The open offset is negative: the page height minus header and handle.
	        		// Example: h=1200, header 200, handle 48 gives -(1200-200-48) = -952.
	        		verticalSlidingPage.setOpenOffset((h - headerHeight - handleHeight) * -1, true);
				}        	
	        });
	
	        verticalSlidingPage.setOnOpenChangedListener(new VerticalSlidingPage$OnOpenChangedListener()
	        {	            
	            @Override
	            public void onOpenChanged(boolean isOpen)
	            {
	            	onScrollContentToStart();
	            	// A closed page means preview mode, matching isPreviewMode.
	            	onPreviewModeChanged(!isOpen);
	            }

        	});
            
            verticalSlidingPage.setOnOpenChangedFinishedListener(new VerticalSlidingPage$OnOpenChangedFinishedListener()
            {
            	@Override
				public void onOpenChangedFinished(boolean isOpen)
				{
            		// The first time the page finishes opening with no map, it is disabled and the
            		// header switches to full height with the map placeholder before the map is
            		// created. onMapShow re-enables the page when its animation ends.
            		if(isSinglePaneMode() && mapFragment == null && isOpen)
	            	{
            			verticalSlidingPage.setEnabled(false);
	            		headerHeight = getResources().getDimensionPixelSize(R.dimen.map_header_height);
	            		onHeaderHeightChanged(headerHeight);
	            		headerFrameMapPlaceholder.setVisibility(View.VISIBLE);
	                    headerFrame.setPadding(headerFrame.getPaddingLeft(), getResources().getDimensionPixelSize(R.dimen.map_header_frame_top_padding), headerFrame.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.map_header_frame_bottom_padding));
	            		headerFrame.setGravity(Gravity.TOP);

	            		createMapFragment();
	            		onMapDelayedCreated();
	                	
	            		// The usage flag makes this toast appear at most once, and only when the
	            		// map-in-header preference is off.
	            		if(!gct.getSharedPrefDb().getMapInHeader() && !gct.getUsageDb().getDidShowToastMapInHeader())
		    			{
		    				Toast.makeText(verticalSlidingPage.getContext(), R.string.pref_map_in_header_toast, Toast.LENGTH_LONG).show();
		    				gct.getUsageDb().setDidShowToastMapInHeader(true);
		    			}
		    		}
				}
            });
            
            verticalSlidingPage.setOnScrollChangedListener(new Common$OnScrollChangedListener()
            {
            	@Override
				public void onScrollChanged(int l, int t, int oldl, int oldt)
				{
            		// Overlay position is -|t|/|offset|, running from 0 when closed to -1 when
            		// fully open. Example: offset -952 and t=-476 give -0.5. The o != 0 guard
            		// avoids dividing by zero before the size is known.
            		float o = Math.abs(verticalSlidingPage.getOpenOffset());
            		float t2 = Math.abs(t);
            		if(o != 0)
            		{
            			mapHeaderOverlay.setPosition(-t2 / o, mapFragment != null);
            			// Within one pixel of the full offset the page counts as open: content and
            			// header are hidden and only the handle remains.
            			if (Math.abs(o - t2) < 1)
            			{
            				contentParent.setVisibility(View.GONE);
            				handle.setVisibility(View.VISIBLE);
            				headerFrameParent.setVisibility(View.GONE);
            			}
            			else
            			{
            				contentParent.setVisibility(View.VISIBLE);
            				handle.setVisibility(View.GONE);
            				headerFrameParent.setVisibility(View.VISIBLE);
            			}
            		}
            	}
            });
            
            handle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// The page is disabled while the map is being created or faded in, and clicks
                	// are ignored then.
                	if(verticalSlidingPage.isEnabled())
                		verticalSlidingPage.toggle(true);
                }
            });
        }
        
        if (savedInstanceState != null)
        {
        	if(isSinglePaneMode())
            {
            	// Restoring without animation may not fire the scroll listener, so the open-state
            	// visibilities are set by hand.
            	verticalSlidingPage.setOpen(savedInstanceState.getBoolean(BUNDLE_OPEN), false);
            
            	if(verticalSlidingPage.isOpen())
            	{
	            	handle.setVisibility(View.VISIBLE);
	            	contentParent.setVisibility(View.GONE);
            	}
            }
            
            boolean _isSinglePaneMode = savedInstanceState.getBoolean(BUNDLE_WAS_SINGLE_PANE_MODE);
            // When the restored mode differs from the saved one, the restored map fragment is
            // reconfigured. Full-screen state 0 is used for single pane and 1 for dual pane, the
            // same values createMapFragment passes.
            if(isSinglePaneMode() != _isSinglePaneMode && mapFragment != null)
            {
                if(!isSinglePaneMode())
                {
                	mapFragment.setMoveEnabled(true);
                	mapFragment.setShowButtons(true);
                	mapFragment.setPreviewMode(false, false);
                }
                
                mapFragment.setFullScreenState(isSinglePaneMode() ? 0 : 1, false);
            }
        }
        
        if(isSinglePaneMode())
        {
        	// Sliding stays disabled unless the page is open with a map, so a closed page cannot
        	// be dragged before onMapShow or onBtnShowMapClick opens it.
        	if(verticalSlidingPage.isOpen() && mapFragment != null)
        		mapFragment.setHideOverlay(false);
        	else
        		verticalSlidingPage.setEnabled(false);
        }
        else
        {
        	// In dual-pane mode the overlay rests at position 0 with a full gradient.
        	mapHeaderOverlay.setPosition(0, false);
        	mapHeaderOverlay.setGradientPosition(1f);
        	if(mapFragment != null)
        		mapFragment.setHideOverlay(false);
        }
    }

    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// Dual-pane layouts always show the map; createMapFragment does nothing if one already
    	// exists.
    	if(!isSinglePaneMode())
    		createMapFragment();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Both branches set a full gradient: always in dual pane, and in single pane only while
        // the page is closed and the map has not yet been shown, since onMapShow animates the
        // gradient down.
        if(isSinglePaneMode() && (mapFragment == null || !mapFragment.getWasMapShown()) && !verticalSlidingPage.isOpen())
			mapHeaderOverlay.setGradientPosition(1);		
		else if(!isSinglePaneMode())  
			mapHeaderOverlay.setGradientPosition(1);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // Open is stored as false outside single-pane mode, so a later single-pane layout restores
        // a closed page.
        savedInstanceState.putBoolean(BUNDLE_OPEN, isSinglePaneMode() && verticalSlidingPage.isOpen());
        savedInstanceState.putBoolean(BUNDLE_WAS_SINGLE_PANE_MODE, isSinglePaneMode());
    }
    
	/**
	 * fullScreenState is 0 in single-pane and 1 in dual-pane mode, as passed by createMapFragment.
	 */
	public abstract BaseDetailMapFragment onCreateEmptyMapFragment(int fullScreenState);
    
    /**
     * Hook run right after the map fragment is created on the first opening of the page.
     */
    public void onMapDelayedCreated()
    { }
    
    public void onPreviewModeChanged(boolean previewMode)
    {
        refreshMapState(true, true);
    }
    
    /**
     * Hook run before the page opens or closes, letting subclasses reset their content scroll.
     */
    public void onScrollContentToStart()
    { }
    
    /**
     * Receives the content scroll y. In single pane it only acts while the page itself is at
     * scroll 0.
     */
    public void onContentScrollChanged(int y)
    {
    	if(!isSinglePaneMode() || verticalSlidingPage.getScrollY() == 0)
        {
        	// Position is y/headerHeight: with a 200 px header, y=100 gives 0.5.
        	mapHeaderOverlay.setPosition(y / (float)headerHeight, isSinglePaneMode() && mapFragment != null && mapFragment.getWasMapShown());
        	// The page can slide only while the content is at its top, so dragging does not
        	// compete with content scrolling.
        	if (mapFragment != null && mapFragment.isMapAvailable() && isSinglePaneMode())
	        	verticalSlidingPage.setEnabled(y == 0);
        }
    }
    
    /**
     * Pushes a new header height to the header parent, the overlay and the top margin of the
     * content loading view. In single pane it also moves the handle and the open offset.
     */
    public void onHeaderHeightChanged(int value)
    {
    	headerFrameParent.getLayoutParams().height = value;
    	headerFrameParent.requestLayout();
    	mapHeaderOverlay.setHeaderHeight(value);
    	
    	((FrameLayout.MarginLayoutParams)loadingViewContent.getLayoutParams()).topMargin = value;
    	// The margin is changed in place, so the params are set again to trigger a relayout.
    	loadingViewContent.setLayoutParams(loadingViewContent.getLayoutParams());
    	
    	if (isSinglePaneMode())
    	{
            ((FrameLayout.MarginLayoutParams)handle.getLayoutParams()).topMargin = value;
            handle.setLayoutParams(handle.getLayoutParams());
            // With height 0 the page has not been laid out, and onSizeChanged will compute the
            // offset instead.
            if (verticalSlidingPage.getHeight() != 0)
            	verticalSlidingPage.setOpenOffset((verticalSlidingPage.getHeight() - value - handleHeight) * -1, false);
    	}
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onMapShow(CustomMapFragment customMapFragment)
    {
    	GoogleMap map = customMapFragment.getMap();
    	// Fades the overlay away once the map is ready: when open, whiteAlpha goes from 1 to 0
    	// over the short animation time; when closed, gradientPosition goes from 1 to 0 over 700
    	// ms. Both start after a 200 ms delay.
    	if (isSinglePaneMode() && map != null)
    	{
    		final boolean isOpen = verticalSlidingPage.isOpen();
    		verticalSlidingPage.setEnabled(false);
            mapHeaderOverlay.setGradientPosition(1);
            mapHeaderOverlay.setWhiteAlpha(1);
            // ObjectAnimator finds setWhiteAlpha and setGradientPosition by these names, so they
            // must match the overlay's setters.
            ObjectAnimator animator = ObjectAnimator.ofFloat(mapHeaderOverlay, isOpen ? "whiteAlpha" : "gradientPosition", 1, 0);
            animator.setDuration(isOpen ? AnimationUtils.getShortAnimTime(mapHeaderOverlay.getContext()) : 700);
            animator.addListener(new AnimatorListenerAdapter()
    		{            	
				@Override
				public void onAnimationEnd(Animator animation)
				{
					verticalSlidingPage.setEnabled(true);
                    // After an open-state fade, the overlay is set to white alpha 1 with gradient
                    // -1.
                    if(isOpen)
                    {
                        mapHeaderOverlay.setWhiteAlpha(1);
                        mapHeaderOverlay.setGradientPosition(-1);;
                    }
				}
            });
            animator.setStartDelay(200);
            animator.start();
    	}
    }
    
    @Override
    public void onFullScreenChanged(BaseMapFragment mapFragment, int oldState, int newState)
    {
    	// State 2 hides the left column and shadow bar. A real state change goes through ViewUtils
    	// and refreshes the map when it finishes; otherwise visibility is applied at once.
    	int newLeftVisibility = newState == 2 ? View.GONE : View.VISIBLE;
    	if(oldState != newState)
    		ViewUtils.changeLeftColumnVisibility(mapFragment, leftColumn, mapShadowBar, newLeftVisibility, new Runnable()
    		{
				@Override
				public void run()
				{			    	
					refreshMapState(false, true);
				}    			
    		});
    	else
    	{
    		leftColumn.setVisibility(newLeftVisibility);
    		mapShadowBar.setVisibility(newLeftVisibility);
    		refreshMapState(false, true);
    	}
    }
    
    public LinearLayout getHeaderFrame()
    {
    	return headerFrame;
    }
    
    public BoundedFrameLayout getScrollContentFrame()
    {
    	return scrollContentFrame;
    }
    
    public LoadingView getLoadingViewContent()
    {
    	return loadingViewContent;
    }

    public BaseDetailMapFragment getMapFragment()
    {
    	return mapFragment;
    }
    
    public int getHeaderHeight()
    {
    	return headerHeight;
    }
    
    /**
     * Runs its body once: after the loading view is gone, later calls do nothing. If fragments
     * cannot be committed yet, the call is queued and replayed.
     */
    public void showContent(final boolean lastWas, final boolean shouldBeMapShown)
    {
    	if(!isReadyToCommitFragments())
    	{
    		addPendingTask(new Runnable()
			{
				public void run()
				{
		    		showContent(lastWas, shouldBeMapShown);
				}
			});
    	}
    	else
    	{    	
	    	if(loadingView.getVisibility() != View.GONE)
	    	{
	    		loadingView.setVisibility(View.GONE);
		        loadedView.setVisibility(View.VISIBLE);
		    
		        // In dual pane the map follows shouldBeMapShown. In single pane it also needs an
		        // existing fragment or the map-in-header preference.
		        boolean mapIsShown = shouldBeMapShown && (!isSinglePaneMode() || mapFragment != null || gct.getSharedPrefDb().getMapInHeader());
		        // The tall header is used only for single pane with the map shown; every other
		        // case uses the small height.
		        int newHeaderHeight = getResources().getDimensionPixelSize(mapIsShown && isSinglePaneMode() ? R.dimen.map_header_height : R.dimen.map_header_small_height);
		        
		        if(headerHeight != newHeaderHeight)
		        {
		        	headerHeight = newHeaderHeight;
		            onHeaderHeightChanged(newHeaderHeight);
		        }

		        if (isSinglePaneMode())
		        {
		    		headerFrameMapPlaceholder.setVisibility(mapIsShown ? View.VISIBLE : View.GONE);	            
		            headerFrame.setPadding(headerFrame.getPaddingLeft(), mapIsShown ? getResources().getDimensionPixelSize(R.dimen.map_header_frame_top_padding) : 0, headerFrame.getPaddingRight(), mapIsShown ? getResources().getDimensionPixelSize(R.dimen.map_header_frame_bottom_padding) : 0);
		            // Masking CENTER_VERTICAL with VERTICAL_GRAVITY_MASK leaves it unchanged.
		            headerFrame.setGravity(mapIsShown ? Gravity.TOP : (Gravity.VERTICAL_GRAVITY_MASK & Gravity.CENTER_VERTICAL));		    
		        }
		        
		        if(shouldBeMapShown)
		        {
		        	if (mapIsShown)
		        		createMapFragment();
		        }
		    	else if (mapFragment != null && isSinglePaneMode())
		    	{
		    		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    		transaction.remove(mapFragment);
		    		transaction.commit();
		    		mapFragment = null;
		    	}
	    	}
    	}
    }
    
    /**
     * Queued like showContent when fragments cannot be committed yet.
     */
    public void setContentBgColor(final int resId)
    {
    	if(!isReadyToCommitFragments())
    	{
    		addPendingTask(new Runnable()
			{
				public void run()
				{
		    		setContentBgColor(resId);
				}
			});
    	}
    	else
    	{
    		mapHeaderOverlay.setContentBgColor(resId);
    	}
    }
    
    /**
     * Queued like showContent when fragments cannot be committed yet.
     */
    public void setPreviewMode(final boolean isPreviewMode)
    {
    	if(!isReadyToCommitFragments())
    	{
    		addPendingTask(new Runnable()
			{
				public void run()
				{
		    		setPreviewMode(isPreviewMode);
				}
			});
    	}
    	else
    	{
	    	if(isSinglePaneMode())
	        {
	    		// isOpen() equal to isPreviewMode means the page is in the opposite state from the
	    		// one asked for, so it is animated over only then and only with a usable map.
	    		if (mapFragment != null && mapFragment.isMapAvailable() && verticalSlidingPage.isOpen() == isPreviewMode)
	    		{
	    			onScrollContentToStart();
		    		verticalSlidingPage.setOpen(!isPreviewMode, true);
	    		}
	        }
    	}
    }
    
    public void onBtnShowMapClick()
    {
    	if(!isReadyToCommitFragments())
    	{
    		addPendingTask(new Runnable()
			{
				public void run()
				{
		    		onBtnShowMapClick();
				}
			});
    	}
    	else
    	{
	    	// Opening the page with no map triggers onOpenChangedFinished, which creates the map,
	    	// even though the page itself may be disabled for dragging.
	    	if(isSinglePaneMode() && mapFragment == null && !verticalSlidingPage.isOpen())
	    	{
	    		gct.getAnalytics().sendEvent("BaseDetail", "OnTap:ShowMap", "", 0);
	    		
	            onScrollContentToStart();
	            verticalSlidingPage.setOpen(true, true);
	    	}
    	}
    }
    
    @Override
    public void onBackPressed()
    {
    	// With the page open, back goes to the handle, which closes the page if it is enabled;
    	// every other case uses the default behaviour.
    	if(!isSinglePaneMode() || verticalSlidingPage == null || (!verticalSlidingPage.isOpen() || handle == null))
            super.onBackPressed();
        else
        	handle.performClick();
    }
    
    public boolean isSinglePaneMode()
    {
    	// Single-pane mode is set by the layout: only a layout with the sliding page has it.
    	return verticalSlidingPage != null;
    }
    
    public boolean isPreviewMode()
    {
    	return isSinglePaneMode() && !verticalSlidingPage.isOpen();
    }
    
    private void createMapFragment()
    {
    	// Creates at most one fragment. The tag lets onCreate find it again after recreation.
    	if(mapFragment == null)
    	{
	    	mapFragment = onCreateEmptyMapFragment(!isSinglePaneMode() ? 1 : 0);
	    	setupMapFragmentListeners(mapFragment);
    	
	    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    	transaction.replace(R.id.map_outer_frame, mapFragment, MAP_FRAGMENT_TAG);
	    	transaction.commit();
    	}
    }

    private void setupMapFragmentListeners(BaseDetailMapFragment mapFragment)
    {
    	mapFragment.setOnMapShowListener(this);
    	// Full-screen changes are handled only in dual pane; single pane instead refreshes the map
    	// right away.
    	mapFragment.setOnFullScreenChangedListener(isSinglePaneMode() ? null : this);
    	if(isSinglePaneMode())
    		refreshMapState(false, true);
    }
    
    private void refreshMapState(final boolean animateCamera, final boolean wasRetry)
    {
    	if(mapFragment != null)
    	{
	    	Resources resources = getResources();
	        if(isSinglePaneMode())
	        {
	            // Before layout both sizes are 0, so one retry is posted with wasRetry false. The
	            // retry then applies paddings even if the frame is still unmeasured, so it cannot
	            // loop.
	            if(mapOuterFrame.getWidth() <= 0 && mapOuterFrame.getHeight() <= 0 && wasRetry)
	        	{
	            	mapOuterFrame.post(new Runnable()
	            	{
						@Override
						public void run()
						{
	            			refreshMapState(animateCamera, false);
						}        		
	            	});
	        	}
	            else
	            {
	            	int mapWidth = mapOuterFrame.getWidth();
	            	int mapHeight = mapOuterFrame.getHeight();
	                mapFragment.setMoveEnabled(!isPreviewMode());
	                mapFragment.setShowButtons(!isPreviewMode());
	                // In preview mode the first padding adds half the map width and the last adds
	                // the map height minus the header height. Example: 1080x1200 map and a 200 px
	                // header add 540 and 1000.
	                mapFragment.setMapPaddings(resources.getDimensionPixelSize(isPreviewMode() ? R.dimen.dp56 : R.dimen.dp28) + (isPreviewMode() ? mapWidth / 2 : 0), resources.getDimensionPixelSize(isPreviewMode() ? R.dimen.dp24 : R.dimen.dp64), resources.getDimensionPixelSize(isPreviewMode() ? R.dimen.dp18 : R.dimen.dp28), resources.getDimensionPixelSize(isPreviewMode() ? R.dimen.dp18 : R.dimen.dp64) + (isPreviewMode() ? mapHeight - resources.getDimensionPixelSize(R.dimen.map_header_height) : 0));
	                mapFragment.setPreviewMode(isPreviewMode(), animateCamera);
	            }
	        }
	        else
	        {
	        	// When the left column is visible, its width is added to the left padding so map
	        	// content and the full-screen button clear it.
	        	int leftPadding = leftColumn.getVisibility() == View.GONE ? 0 : resources.getDimensionPixelSize(R.dimen.dual_pane_left_width);
	        	mapFragment.setupBtnFullScreen(true, leftPadding);
	        	mapFragment.setMapPaddings(leftPadding + resources.getDimensionPixelOffset(R.dimen.dp28), resources.getDimensionPixelOffset(R.dimen.dp48), resources.getDimensionPixelOffset(R.dimen.dp28), resources.getDimensionPixelOffset(R.dimen.dp48));
	        }
    	}
    }
}
