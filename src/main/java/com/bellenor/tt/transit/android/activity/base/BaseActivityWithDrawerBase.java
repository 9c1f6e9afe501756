/*
 * Adds a left navigation drawer to the action-bar activity and keeps a list of saved snapshots at
 * the top of that drawer. setupContentView finds the drawer views, tints the navigation icons and
 * wires the buttons that start other screens. The snapshot menu item applies only to activities
 * implementing ISnapshotsExtActivity. It stores a new stack in the snapshots DB and plays a popup
 * animation drawn from a bitmap of the content frame. The DB-change receiver rebuilds the drawer's
 * snapshot rows, and both receivers are only registered between onStart and onStop. After the
 * first snapshot ever made, the drawer opens by itself, and onDrawerOpened fades the hidden rows
 * in and records the fact in the usage DB.
 */
package com.bellenor.tt.transit.android.activity.base;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bellenor.liban.base.Exceptions$NotImplementedException;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.AboutActivity;
import com.bellenor.tt.transit.android.activity.SettingsActivity;
import com.bellenor.tt.transit.android.activity.base.BaseActivityCommon$IBaseActivityWithDrawer;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses$EzmGroupTtCombId;
import com.bellenor.tt.transit.android.db.CommonDb.OnSelectedGroupChangedReceiver;
import com.bellenor.tt.transit.android.db.SnapshotsDb.ISnapshotsExtActivity;
import com.bellenor.tt.transit.android.db.SnapshotsDb.OnSnapshotsDbChangedReceiver;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotBaseExt;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotsStackExt;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.view.ScrimInsetsScrollView;
import com.bellenor.tt.transit.android.view.ScrimInsetsScrollView$OnInsetsCallback;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivityWithDrawerBase extends BaseActivityWithActionBar implements BaseActivityCommon$IBaseActivityWithDrawer, DrawerLayout.DrawerListener
{
    /**
     * Cached global context, read by the menu handler, the receivers and the drawer button
     * listeners.
     */
    private GlobalContext gct;

    /**
     * Set by each drawer item that starts another activity and cleared again in onStart. onStop
     * then closes the drawer, so it is shut when the user comes back to this screen.
     */
    boolean hideDrawerOnStop = false;

    private DrawerLayout drawerLayout;
    private ScrimInsetsScrollView drawerContent;
    private LinearLayout rootDrawer;
    private View topImgBar;
    private View rootCombTtManSelector;
    private TextView txtCombTtManSelector;
    private Button btnGetPremium;

    /**
     * True between the first-ever snapshot and the next onDrawerOpened. While it is set, every
     * rebuild of the snapshot rows leaves them invisible so they can be faded in.
     */
    private boolean fadeInRootSnapshotViewsOnDrawerOpen = false;
    private LinearLayout rootSnapshotViews;
    /**
     * elapsedRealtime in milliseconds of the last snapshot that was actually created. A tap less
     * than 2000 ms later is ignored.
     */
    private long timeStampSnapshot = 0;	// Tap protection
    private View dividerSnapshots;
    /**
     * Top system inset reported by the drawer's scroll view. It is kept here because the snapshot
     * container is dropped and recreated as stacks come and go, and each new container needs this
     * padding.
     */
    private int rootSnapshotViewsTopPadding = 0;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so the field is already set during the superclass's
        // onCreate.
        gct = GlobalContext.get();

        super.onCreate(savedInstanceState);
    }

    @Override protected void onStart()
    {
        super.onStart();

        // Both receivers update drawer views, so they only listen while the activity is started
        // and are removed again in onStop.
        onSnapshotsDbChangedReceiver.register(this, true);
        onSelectedGroupChangedReceiver.register(this, true);

        hideDrawerOnStop = false;
    }

    @Override protected void onStop()
    {
        super.onStop();

        onSnapshotsDbChangedReceiver.unregister(this);
        onSelectedGroupChangedReceiver.unregister(this);

        // Closing happens after the new activity has covered this one, so the drawer is not seen
        // sliding shut.
        if (hideDrawerOnStop)
            drawerLayout.closeDrawers();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean ret = super.onCreateOptionsMenu(menu);

        // Only snapshot-capable activities get the snapshot item, and ret is then forced true so
        // the menu is shown.
        if (this instanceof ISnapshotsExtActivity)
        {
            getMenuInflater().inflate(R.menu.snapshot_menu, menu);
            ret = true;
        }

        return ret;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.snapshot:
            {
                gct.getAnalytics().sendEvent("Snapshot", "OnTap:Save", "", 0);

                // When the feature check fails, the tap is still consumed and no snapshot is made.
                if (!gct.checkCanUseAppFeature(this, 1024L))
                    return true;

                long time = SystemClock.elapsedRealtime();

                // All three must hold: the activity can make snapshots, the drawer is not visible,
                // and at least 2000 ms have passed. For example, a last snapshot at 10000 and a
                // tap at 11500 give 1500, so the tap is ignored.
                if (this instanceof ISnapshotsExtActivity && !drawerLayout.isDrawerVisible(Gravity.LEFT) && Math.abs(time - timeStampSnapshot) >= 2000)	// Tap protection
                {
                    final SnapshotBaseExt snapshot = ((ISnapshotsExtActivity)this).createSnapshotExtIfCan();

                    if (snapshot != null)
                    {
                        // The timestamp only moves when a snapshot was created, so a tap that
                        // produced null does not block the next one.
                        timeStampSnapshot = time;

                        // The stack is saved before any animation work, so an exception in the try
                        // block below is only logged and the snapshot is kept.
                        final SnapshotsStackExt stack = new SnapshotsStackExt(getParentStack(), snapshot);
                        GlobalContext.get().getSnapshotsDb().addStack(stack);

                        try
                        {
                            final View contentFrame = getActivityContentFrame();

                            // The frame's screen position is used to place the popup exactly over
                            // it.
                            int[] location = new int[]{ 0, 0 };
                            contentFrame.getLocationOnScreen(location);

                            // Bitmap.createBitmap rejects a zero size, so a frame that is not yet
                            // laid out (0 x 0) yields a 1 x 1 bitmap instead of an exception.
                            int viewHeight = Math.max(1, contentFrame.getHeight());
                            int viewWidth = Math.max(1, contentFrame.getWidth());

                            Bitmap cachedBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(cachedBitmap);
                            // Draws the current content into the bitmap, which becomes the
                            // background of the popup's view.
                            contentFrame.draw(canvas);

                            final PopupWindow popup = new PopupWindow(viewWidth, viewHeight);

                            // The popup's view dismisses the popup after it has been drawn.
                            // dismissCalled keeps later onDraw calls from posting the dismissal
                            // again.
                            View animView = new View(this) {
                                private boolean dismissCalled = false;

                                @SuppressLint("DrawAllocation")
                                @Override protected void onDraw(Canvas canvas)
                                {
                                    super.onDraw(canvas);

                                    if (!dismissCalled)
                                    {
                                        dismissCalled = true;
                                        post(new Runnable() {
                                            @Override public void run() {
                                                popup.dismiss();

                                                // Only when the usage DB says no snapshot has been
                                                // made yet: rows are hidden, and the drawer opens
                                                // 400 ms later so onDrawerOpened can fade them in.
                                                if (!gct.getUsageDb().getDidMakeSnapshot())
                                                {
                                                    fadeInRootSnapshotViewsOnDrawerOpen = true;

                                                    // The rows may not exist yet. If they are built
                                                    // later, onSnapshotsDbChanged hides them itself
                                                    // because the flag is set.
                                                    if (rootSnapshotViews != null)
                                                        changeSnapshotViewsVisibility(View.INVISIBLE);

                                                    postDelayed(new Runnable() {
                                                        @Override public void run() {
                                                            drawerLayout.openDrawer(Gravity.LEFT);
                                                        }
                                                    }, 400);
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            animView.setBackgroundDrawable(new BitmapDrawable(getResources(), cachedBitmap));
                            animView.setLayoutParams(new ViewGroup.MarginLayoutParams(viewWidth, viewHeight));

                            popup.setContentView(animView);
                            popup.setAnimationStyle(R.style.SnapshotAnimation);
                            popup.showAtLocation(contentFrame, Gravity.LEFT | Gravity.TOP, location[0], location[1]);
                        }
                        catch (Exception ex)
                        {
                            // A failure here skips only the animation; the stack added above stays
                            // in the DB.
                            LogUtils.e("BaseActivityWithDrawerBase", "Exception while animating snapshot", ex);
                        }
                    }
                }

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Refreshes the combined selector's label whenever the selected group changes while the
     * activity is started.
     */
    private final OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new OnSelectedGroupChangedReceiver() {
        @Override public void onSelectedGroupChanged(CmnClasses$IGroupId gid)
        {
            updateBtnCombTtManagerSelector();
        }
    };

    /**
     * Does nothing unless the combined selector was set up and is visible. It shows the group's
     * own title for a TtClasses$EzmGroupTtCombId and a fixed title string for any other id,
     * including null.
     */
    private void updateBtnCombTtManagerSelector()
    {
        if (rootCombTtManSelector != null && rootCombTtManSelector.getVisibility() == View.VISIBLE)
        {
            CmnClasses$IGroupId gid = gct.getCommonDb().getSelectedGroupId();
            if (gid instanceof TtClasses$EzmGroupTtCombId)
                txtCombTtManSelector.setText(((TtClasses$EzmGroupTtCombId)gid).getTitle(gct));
            else
                txtCombTtManSelector.setText(R.string.tt_man_and_selector_activity_title);
        }
    }

    /**
     * Rebuilds the whole snapshot section from the current stacks each time the DB reports a
     * change.
     */
    private final OnSnapshotsDbChangedReceiver onSnapshotsDbChangedReceiver = new OnSnapshotsDbChangedReceiver() {
        @Override public void onSnapshotsDbChanged()
        {
            final ImmutableList<SnapshotsStackExt> stacks = gct.getSnapshotsDb().getStacks();

            // With no stacks, the container and its divider are removed and nulled, so the next
            // non-empty change creates them again, and the top image bar comes back.
            if (stacks.size() == 0)
            {
                if (rootSnapshotViews != null)
                {
                    rootDrawer.removeView(rootSnapshotViews);
                    rootDrawer.removeView(dividerSnapshots);
                    rootSnapshotViews = null;
                    dividerSnapshots = null;
                }
                topImgBar.setVisibility(View.VISIBLE);
            }
            else
            {
                // Created lazily and inserted just before topImgBar. If topImgBar sits at index k,
                // the container goes to k and topImgBar moves to k+1. The divider is then inserted
                // at k+1, giving the order container, divider, topImgBar.
                if (rootSnapshotViews == null)
                {
                    rootSnapshotViews = new LinearLayout(BaseActivityWithDrawerBase.this);
                    rootSnapshotViews.setOrientation(LinearLayout.VERTICAL);
                    rootSnapshotViews.setBackgroundColor(getResources().getColor(R.color.nav_drawer_promo_bg));
                    rootDrawer.addView(rootSnapshotViews, rootDrawer.indexOfChild(topImgBar), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    dividerSnapshots = new View(BaseActivityWithDrawerBase.this);
                    dividerSnapshots.setBackgroundResource(R.color.divider);
                    rootDrawer.addView(dividerSnapshots, rootDrawer.indexOfChild(topImgBar), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.divider_width_thin)));
                }

                topImgBar.setVisibility(View.GONE);
                // The container stays visible; while a first-time fade-in is pending, its children
                // are hidden below until onDrawerOpened animates them.
                rootSnapshotViews.setVisibility(View.VISIBLE);
                // Old rows are dropped and the top inset is reapplied, because the container may
                // be new and not yet padded.
                rootSnapshotViews.removeAllViews();
                rootSnapshotViews.setPadding(rootSnapshotViews.getPaddingLeft(), rootSnapshotViewsTopPadding, rootSnapshotViews.getPaddingRight(), rootSnapshotViews.getPaddingBottom());

                // Runs from the last index to the first, so the stack at the end of the list is
                // shown at the top. With three stacks, rows appear for indices 2, 1, 0.
                for (int i = stacks.size() - 1; i >= 0; i--)
                {
                    final SnapshotsStackExt stack = stacks.get(i);

                    // A divider only goes between rows, never before the first one.
                    if (rootSnapshotViews.getChildCount() > 0)
                    {
                        View divider = new View(BaseActivityWithDrawerBase.this);
                        divider.setBackgroundColor(getResources().getColor(R.color.divider_inverse));
                        rootSnapshotViews.addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.divider_width_medium));
                    }

                    // Inflated against rootDrawer for layout params but not attached; it is added
                    // to the container below.
                    LinearLayout snapshotLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.snapshot_item, rootDrawer, false);

                    // The view must carry LinearLayout.LayoutParams. Width 0 with weight 1 makes
                    // it take the row space the other children leave, and index 0 puts it before
                    // the row's existing children.
                    View v = stack.getSnapshotExt().createSnapshotView(BaseActivityWithDrawerBase.this, snapshotLayout);
                    ((LinearLayout.LayoutParams)v.getLayoutParams()).width = 0;
                    ((LinearLayout.LayoutParams)v.getLayoutParams()).weight = 1;
                    snapshotLayout.addView(v, 0);
                    rootSnapshotViews.addView(snapshotLayout);

                    snapshotLayout.findViewById(R.id.btn_discard).setOnClickListener(new OnClickListener()
                    {
                        @Override public void onClick(View view)
                        {
                            gct.getAnalytics().sendEvent("Snapshot", "OnTap:Delete", "", 0);

                            // Only the DB is changed here; this listener does not touch the row's
                            // views.
                            GlobalContext.get().getSnapshotsDb().removeStack(stack);
                        }
                    });

                    snapshotLayout.setOnClickListener(new OnClickListener()
                    {
                        @Override public void onClick(View v)
                        {
                            gct.getAnalytics().sendEvent("Snapshot", "OnTap:ListItem", "", 0);

                            // The stack rebuilds its screens as a list of intents, and
                            // startActivities opens them together as a back stack.
                            Intent[] intents = stack.createIntents(v.getContext());

                            startActivities(intents);
                        }
                    });
                }

                // The new rows are created visible, so the pending first-time fade-in hides them
                // again after each rebuild.
                if (fadeInRootSnapshotViewsOnDrawerOpen)
                    changeSnapshotViewsVisibility(View.INVISIBLE);
            }
        }
    };

    @Override protected View inflateRootLayout()
    {
        return getLayoutInflater().inflate(R.layout.base_activity_with_drawer_base, null, false);
    }

    /**
     * The base class sets up the content first; the drawer views are then looked up inside
     * rootLayout, and rootLayout is what gets returned.
     */
    @Override protected View setupContentView(View rootLayout, View contentView, ViewGroup.LayoutParams contentLayoutParams)
    {
        contentView = super.setupContentView(rootLayout, contentView, contentLayoutParams);

        drawerLayout = (DrawerLayout)rootLayout.findViewById(R.id.drawer_layout);

        drawerContent = (ScrimInsetsScrollView)drawerLayout.findViewById(R.id.drawer_content);
        rootDrawer = (LinearLayout)drawerContent.findViewById(R.id.root_drawer);
        topImgBar = drawerContent.findViewById(R.id.top_img_bar);
        RadioButton btnJourneys = (RadioButton)drawerContent.findViewById(R.id.journeys);
        RadioButton btnMap = (RadioButton)drawerContent.findViewById(R.id.map);
        RadioButton btnStations = (RadioButton)drawerContent.findViewById(R.id.stations);
        RadioButton btnRoutes = (RadioButton)drawerContent.findViewById(R.id.routes);
        RadioButton btnOnlineInfo = (RadioButton)drawerContent.findViewById(R.id.online_info);
        Button btnTtManager = (Button)drawerContent.findViewById(R.id.tt_manager);
        Button btnSettings = (Button)drawerContent.findViewById(R.id.settings);
        Button btnAbout = (Button)drawerContent.findViewById(R.id.about);
        // This activity receives drawer events, which onDrawerOpened uses for the first-snapshot
        // fade-in.
        drawerLayout.setDrawerListener(this);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primary_dark));

        drawerContent.setOnInsetsCallback(new ScrimInsetsScrollView$OnInsetsCallback()
        {
            @Override public void onInsetsChanged(Rect insets)
            {
                // Padding is only reapplied when the top inset actually changes, and it is stored
                // even while no container exists.
                if (rootSnapshotViewsTopPadding != insets.top)
                {
                    rootSnapshotViewsTopPadding = insets.top;
                    if (rootSnapshotViews != null)
                        rootSnapshotViews.setPadding(rootSnapshotViews.getPaddingLeft(), rootSnapshotViewsTopPadding, rootSnapshotViews.getPaddingRight(), rootSnapshotViews.getPaddingBottom());
                }
            }
        });

        // Each navigation entry shows a tinted icon as its left compound drawable.
        btnJourneys.setCompoundDrawablesWithIntrinsicBounds(createNavDrawerButtonIcon(R.drawable.ic_search_white), null, null, null);
        btnMap.setCompoundDrawablesWithIntrinsicBounds(createNavDrawerButtonIcon(R.drawable.ic_map_white), null, null, null);
        btnStations.setCompoundDrawablesWithIntrinsicBounds(createNavDrawerButtonIcon(R.drawable.ic_stops_white), null, null, null);
        btnRoutes.setCompoundDrawablesWithIntrinsicBounds(createNavDrawerButtonIcon(R.drawable.ic_lines_white), null, null, null);
        btnOnlineInfo.setCompoundDrawablesWithIntrinsicBounds(createNavDrawerButtonIcon(R.drawable.ic_online_info_white), null, null, null);
        // An empty StateListDrawable replaces the radio circle, so only the icon and text remain.
        btnJourneys.setButtonDrawable(new StateListDrawable());
        btnMap.setButtonDrawable(new StateListDrawable());
        btnStations.setButtonDrawable(new StateListDrawable());
        btnRoutes.setButtonDrawable(new StateListDrawable());
        btnOnlineInfo.setButtonDrawable(new StateListDrawable());

        // A resource flag picks between the combined manager/selector row and the plain manager
        // button. Both start the same manager intent after logging and setting hideDrawerOnStop.
        if (getResources().getBoolean(R.bool.show_combined_tt_manager_and_selector))
        {
            rootCombTtManSelector = drawerContent.findViewById(R.id.root_comb_tt_man_selector);
            txtCombTtManSelector = (TextView)drawerContent.findViewById(R.id.txt_comb_tt_man_selector);

            rootCombTtManSelector.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view)
                {
                    sendGaEventOnNavDrawerItemClick(gct.getTtManagerGaScreenName());
                    hideDrawerOnStop = true;
                    startActivity(gct.createIntentTtManagerActivity(0));
                }
            });

            btnTtManager.setVisibility(View.GONE);
        }
        else
        {
            btnTtManager.setVisibility(View.VISIBLE);
            btnTtManager.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view)
                {
                    sendGaEventOnNavDrawerItemClick(gct.getTtManagerGaScreenName());
                    hideDrawerOnStop = true;
                    startActivity(gct.createIntentTtManagerActivity(0));
                }
            });
        }

        // The map entry is both disabled and removed from layout when the map feature is off.
        if (!getResources().getBoolean(R.bool.main_menu_map_enabled))
        {
            btnMap.setEnabled(false);
            btnMap.setVisibility(View.GONE);
        }

        // The online-info entry is only enabled and titled when the common DB has a non-empty
        // title; otherwise it keeps its layout state.
        if (!TextUtils.isEmpty(gct.getCommonDb().getOnlineInfoTitle()))
        {
            btnOnlineInfo.setEnabled(true);
            btnOnlineInfo.setVisibility(View.VISIBLE);
            btnOnlineInfo.setText(gct.getCommonDb().getOnlineInfoTitle());
        }

        btnSettings.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view)
            {
                sendGaEventOnNavDrawerItemClick("Settings");
                hideDrawerOnStop = true;
                startActivity(SettingsActivity.createIntent(view.getContext()));
            }
        });

        btnAbout.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view)
            {
                sendGaEventOnNavDrawerItemClick("About");
                hideDrawerOnStop = true;
                startActivity(AboutActivity.createIntent(view.getContext()));
            }
        });

        // The premium button is set up here only when isLicenseDbChangedReceiverRegistered()
        // returns true. onLicensesToChanged sets it up again later.
        if (getResources().getBoolean(R.bool.show_nav_btn_get_premium))
        {
            btnGetPremium = (Button)drawerContent.findViewById(R.id.btn_get_premium);
            btnGetPremium.setMovementMethod(LinkMovementMethod.getInstance());

            if (isLicenseDbChangedReceiverRegistered())
                gct.setupNavDrawerBtnGetPremium(this, btnGetPremium);
        }
        else
        {
            // The null check allows layouts that have no premium button at all.
            View btn = drawerContent.findViewById(R.id.btn_get_premium);
            if (btn != null)
                btn.setVisibility(View.GONE);

            // Nulling the field keeps onLicensesToChanged from touching a hidden button.
            btnGetPremium = null;
        }

        return rootLayout;
    }

    @Override protected void onLicensesToChanged()
    {
        // Premium setup is redone on every license change, but only when the button is in use.
        super.onLicensesToChanged();

        if (btnGetPremium != null)
            gct.setupNavDrawerBtnGetPremium(this, btnGetPremium);
    }

    /**
     * Maps a drawer item id to the name sent to analytics, for example R.id.map to "FjOnMapParam".
     * Any other id throws NotImplementedException, so a new drawer item needs its own branch.
     */
    protected void sendGaEventOnNavDrawerItemClick(int id)
    {
        String activity;
        if (id == R.id.journeys)
            activity = "FjParam";
        else if (id == R.id.map)
            activity = "FjOnMapParam";
        else if (id == R.id.stations)
            activity = "FdPreview";
        else if (id == R.id.routes)
            activity = "VaParam";
        else if (id == R.id.online_info)
            activity = "OnlineInfo";
        else
            throw new Exceptions$NotImplementedException();

        sendGaEventOnNavDrawerItemClick(activity);
    }

    protected void sendGaEventOnNavDrawerItemClick(String activity)
    {
        GlobalContext.get().getAnalytics().sendEvent("NavDrawer", "OnTap:ListItem", activity, 0);
    }

    /**
     * Passes two colours and android.R.attr.state_checked to BitmapUtils.getColoredDrawable, tying
     * the highlight colour to the checked state of the radio buttons that use the icon.
     */
    private Drawable createNavDrawerButtonIcon(int resId)
    {
        Resources r = getResources();

        return BitmapUtils.getColoredDrawable(
                getResources().getDrawable(resId),
                r.getColor(R.color.ic_color_darker_light),
                r.getColor(R.color.nav_drawer_checked_item_highlight),
                android.R.attr.state_checked);
    }

    @Override public void onDrawerSlide(View drawerView, float slideOffset) {}

    /**
     * Logs every opening. On the first opening after the first-ever snapshot, it clears the flag,
     * shows the rows, records the snapshot in the usage DB and fades every child of the container
     * from alpha 0 to 1 at the same time.
     */
    @Override public void onDrawerOpened(View drawerView)
    {
        gct.getAnalytics().sendEvent("NavDrawer", "OnShow", "", 0);

        if (fadeInRootSnapshotViewsOnDrawerOpen && rootSnapshotViews != null)
        {
            fadeInRootSnapshotViewsOnDrawerOpen = false;
            changeSnapshotViewsVisibility(View.VISIBLE);
            gct.getUsageDb().setDidMakeSnapshot(true);

            List<Animator> anims = new ArrayList<>();
            for (int i = 0, cnt = rootSnapshotViews.getChildCount(); i < cnt; i++)
                anims.add(ObjectAnimator.ofFloat(rootSnapshotViews.getChildAt(i), View.ALPHA, 0f, 1f));
            AnimatorSet set = new AnimatorSet();
            set.playTogether(anims);
            set.start();
        }
    }

    @Override public void onDrawerClosed(View drawerView) {}

    @Override public void onDrawerStateChanged(int newState) {}

    /**
     * Ignored until setupContentView has found the drawer layout.
     */
    @Override public void setDrawerLockMode(int lockMode)
    {
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(lockMode);
    }

    public DrawerLayout getDrawerLayout()
    {
        return drawerLayout;
    }

    public ViewGroup getDrawerContent()
    {
        return drawerContent;
    }

    /**
     * Changes each row and divider inside the container. With no container, nothing happens.
     */
    private void changeSnapshotViewsVisibility(final int visibility)
    {
        if (rootSnapshotViews != null)
        {
            for (int i = 0, cnt = rootSnapshotViews.getChildCount(); i < cnt; i++)
                rootSnapshotViews.getChildAt(i).setVisibility(visibility);
        }
    }
}
