/*
 * Drives the first-run welcome screen. It fades in the title, subtitle and content with a looping
 * vehicle animation, then loads two things through the task handler: the tt infos and an EZ TI
 * result. Depending on those and on the shared download state in DownloadCgManager, it shows a
 * loading, download or continue page. The field ezTiResult and the progress LiveData are the
 * shared state, and tryShowContent is the single place that re-evaluates them. Task results,
 * receivers and dialog callbacks each update that state, then call tryShowContent. The continue
 * button asks for fine location, then opens MainActivity.
 */
package com.bellenor.tt.transit.android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtInfosParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtInfosResult;
import com.bellenor.tt.transit.android.activity.base.BaseActivity$OnRequestPermissionsResultReceiver;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.tt.cg.an.cpp.CppUtils$CppDateTimeUtils;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivityWithActionBar;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.CommonClasses$IProductsDialogListener;
import com.bellenor.tt.transit.android.common.DownloadCgManager;
import com.bellenor.tt.transit.android.common.DownloadCgManager.DownloadCgInfo;
import com.bellenor.tt.transit.android.common.DownloadCgManager.DownloadCgKey;
import com.bellenor.tt.transit.android.common.DownloadCgManager.DownloadCgProgress;
import com.bellenor.tt.transit.android.common.DownloadCgManager.DownloadCgState;
import com.bellenor.tt.transit.android.common.EzrContext;
import com.bellenor.tt.transit.android.db.ProductsDb;
import com.bellenor.tt.transit.android.dialog.EnterTextDialog$OnEnterTextDialogDone;
import com.bellenor.tt.transit.android.dialog.ProductsDialog;
import com.bellenor.tt.transit.android.service.DownloadCgForegroundService;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.AnimationUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.view.MovingVehiclesView;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrBase$CgwsEzTt;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrSeparateApps$CgwsEzTiParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrSeparateApps$CgwsEzTiResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrSeparateApps$CgwsEzWelcomeInfo;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateMidnight;
import com.bellenor.tt.transit.android.dialog.EnterTextDialog;

public class WelcomeActivityEzride extends BaseActivityWithActionBar implements TaskInterfaces$ITaskResultListener, EnterTextDialog$OnEnterTextDialogDone, CommonClasses$IProductsDialogListener
{
    /**
     * Keeps the last EZ TI result across activity recreation. onSaveInstanceState writes it under
     * the class name key and onCreate reads it back. Optional write and read let a null result
     * round-trip.
     */
    public static class SavedState extends ApiBase$ApiParcelable
    {
        public SavedState(CgwsEzrSeparateApps$CgwsEzTiResult ezTiResult)
        {
            this.ezTiResult = ezTiResult;
        }

        /**
         * Unparcelling constructor used by CREATOR. readOptObject must mirror the writeOpt in
         * save, so the two must change together.
         */
        public SavedState(ApiDataIO$ApiDataInput in)
        {
            ezTiResult = in.readOptObject(CgwsEzrSeparateApps$CgwsEzTiResult.CREATOR);
        }
        @Override
        public void save(ApiDataIO$ApiDataOutput out, int flags)
        {
            out.writeOpt(ezTiResult, flags);
        }

        /**
         * Factory the bundle machinery uses to rebuild SavedState and its arrays when the parcel
         * is read.
         */
        public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
            public SavedState create(ApiDataIO$ApiDataInput source) { return new SavedState(source); }
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        private final CgwsEzrSeparateApps$CgwsEzTiResult ezTiResult;

        public CgwsEzrSeparateApps$CgwsEzTiResult getEzTiResult() { return ezTiResult; }
    }

    private TextView title;
    private TextView subtitle;

    private View content;
    /**
     * The loading, download and continue pages are switched only by tryShowContent. The download
     * and continue pages are shown one at a time, except while the slide transition runs.
     */
    private View pageLoading;
    private View pageDownload;
    private View pageContinue;
    private TextView textDownload;
    private Button btnDownload;
    private View progressRoot;
    private View btnCancelDownload;
    private TextView progressText;
    private ProgressBar progressBarDownload;
    private TextView textLicense;
    private Button btnContinue;
    private Button btnBuyLicense;
    private MovingVehiclesView logoVehs;
    /**
     * Null until the intro fade ends and starts it. onDestroy cancels it because it repeats
     * forever.
     */
    private ObjectAnimator logoVehsAnimator;

    private EzrContext gct;
    private DownloadCgManager downloadCgManager;
    /**
     * Progress published by the singleton manager. Its value may be null before any download state
     * exists, which every reader here checks.
     */
    private LiveData<DownloadCgProgress> downloadCgProgressLiveData;

    /**
     * Null means not yet loaded or invalidated. Promo codes, billing changes and products-db
     * changes clear it, so tryShowContent falls back to the loading page and fetches it again.
     */
    private CgwsEzrSeparateApps$CgwsEzTiResult ezTiResult;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_activity_ezride);

        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);

        content = findViewById(R.id.content);
        pageLoading = findViewById(R.id.page_loading);
        pageDownload = findViewById(R.id.page_download);
        pageContinue = findViewById(R.id.page_continue);

        textDownload = (TextView) findViewById(R.id.text_download);
        btnDownload = (Button) findViewById(R.id.btn_download);
        progressRoot = findViewById(R.id.progress_root);
        btnCancelDownload = findViewById(R.id.btn_cancel_download);
        progressText = (TextView) findViewById(R.id.progress_text);
        progressBarDownload = (ProgressBar) findViewById(R.id.progress_bar_download);

        textLicense = (TextView) findViewById(R.id.text_trial);
        btnContinue = (Button) findViewById(R.id.btn_continue);
        btnBuyLicense = (Button) findViewById(R.id.btn_buy_license);

        logoVehs = (MovingVehiclesView) findViewById(R.id.logo_vehs);

        gct = EzrContext.get(this);
        downloadCgManager = DownloadCgManager.getInstance();
        downloadCgProgressLiveData = downloadCgManager.getDownloadCgProgressLiveData();

        // INVISIBLE rather than GONE keeps these views' space in the layout, so the later fade-ins
        // do not reflow the screen.
        title.setVisibility(View.INVISIBLE);
        subtitle.setVisibility(View.INVISIBLE);
        content.setVisibility(View.INVISIBLE);
        logoVehs.setVisibility(View.INVISIBLE);

        // A no-argument Handler binds to the current thread's looper, here the main thread, so the
        // delayed runnables may touch views.
        final Handler handler = new Handler();

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The list of tts to download comes from ezTiResult, so the click does nothing
                // until it has loaded.
                if (ezTiResult != null)
                {
                    DownloadCgProgress prog = downloadCgProgressLiveData.getValue();

                    DownloadCgState currState = (prog == null) ? null : prog.state;
                    ArrayList<DownloadCgInfo> upcomingDownloads = new ArrayList<>();
                    // One DownloadCgInfo per tt, keyed by its ident and carrying its file size.
                    for (CgwsEzrBase$CgwsEzTt ezTt : ezTiResult.getTts())
                        upcomingDownloads.add(new DownloadCgInfo(new DownloadCgKey(ezTt.getIdent()), ezTt.getFileSize()));

                    final DownloadCgState newState;
                    if (currState == null)
                    {
                        // No existing state, so the queue is just the new downloads with an empty
                        // finished list.
                        newState = new DownloadCgState(ImmutableList.copyOf(upcomingDownloads), ImmutableList.of(), false);
                    }
                    else
                    {
                        // Merges the current queue with the new downloads. Existing entries come
                        // first and each key is kept only at its first occurrence. For example,
                        // current [A, B] plus new [B, C] gives [A, B, C], so a repeated click
                        // neither duplicates nor reorders work in progress.
                        final ImmutableList.Builder<DownloadCgInfo> alls = ImmutableList.builder();

                        Set<DownloadCgKey> dkeys = new HashSet<>();
                        for (DownloadCgInfo i : currState.upcomingDownloads)
                            if (dkeys.add(i.key))
                                alls.add(i);
                        for (DownloadCgInfo i : upcomingDownloads)
                            if (dkeys.add(i.key))
                                alls.add(i);

                        // Finished downloads carry over unchanged, and only the upcoming list
                        // grows.
                        newState = new DownloadCgState(alls.build(), currState.finishedDownloads, false);
                    }

                    // A new state object reaches the progress observer below, which then calls
                    // tryShowContent and switches to the progress view.
                    downloadCgManager.setState(newState);
                }
            }
        });
        btnCancelDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                DownloadCgProgress prog = downloadCgProgressLiveData.getValue();

                // Does nothing when no state exists yet or the queue is already empty.
                if (prog != null && prog.state.upcomingDownloads.size() > 0)
                {
                    // Clears only the upcoming list through cloneWithUpcomingDownloads. The rest
                    // of the state is left to the clone.
                    downloadCgManager.setState(prog.state.cloneWithUpcomingDownloads(ImmutableList.of()));
                }
            }
        });
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Fine location is the only permission asked for. The loop keeps just those not
                // yet granted.
                final String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };

                ArrayList<String> preq = new ArrayList<>();
                for (String permission : permissions)
                    if (ContextCompat.checkSelfPermission(WelcomeActivityEzride.this, permission) != PackageManager.PERMISSION_GRANTED)
                        preq.add(permission);

                if (preq.size() > 0)
                {
                    // Request code 0 is matched in onRequestPermissionsResultReceiver, which
                    // continues to the app once a non-empty result arrives.
                    ActivityCompat.requestPermissions(WelcomeActivityEzride.this, preq.toArray(new String[preq.size()]), 0);
                }
                else
                {
                    // Everything is already granted, so no dialog is needed.
                    continueToApp();
                }
            }
        });
        btnBuyLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Its dismissal reaches onProductsDialogDismiss, which does nothing. A purchase
                // affects this screen only through the billing and products-db receivers.
                ProductsDialog.newInstance(0, false).show(getSupportFragmentManager(), ProductsDialog.FRAGMENT_TAG);
            }
        });

        // Animations

        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                // First stage of the intro: the title fades in 200 ms after onCreate.
                title.setVisibility(View.VISIBLE);
                title.setAlpha(0.0f);
                title.animate().alpha(1.0f);
            }
        }, 200);

        // The subtitle follows at 200 + 600 = 800 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setAlpha(0.0f);
                subtitle.animate().alpha(1.0f);
            }
        }, 200 + 600);

        // At 1300 ms the content and the vehicle logo fade in together, and the looping logo
        // animation starts once that fade ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                content.setVisibility(View.VISIBLE);
                logoVehs.setVisibility(View.VISIBLE);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        ObjectAnimator.ofFloat(logoVehs, "alpha", 0.0f, 1.0f),
                        ObjectAnimator.ofFloat(content, "alpha", 0.0f, 1.0f)
                );
                // Both fades share one duration, so the content and the logo appear in step.
                set.setDuration(AnimationUtils.getShortAnimTime(WelcomeActivityEzride.this));
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        this.onAnimationEnd(animation);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // ObjectAnimator sets "offset" through a float setter on
                        // MovingVehiclesView. Each cycle goes from 0 to 1 in 13 s and repeats
                        // until onDestroy cancels it.
                        ObjectAnimator an = ObjectAnimator.ofFloat(logoVehs, "offset", 0f, 1f);
                        an.setRepeatCount(ObjectAnimator.INFINITE);
                        an.setDuration(13000);
                        an.setInterpolator(new LinearInterpolator());
                        // Each start replaces logoVehsAnimator, so onDestroy cancels only the most
                        // recent animator.
                        an.setStartDelay(300);
                        an.start();
                        logoVehsAnimator = an;
                    }
                });
                set.start();
            }
        }, 1200 + 100);

        // When the bundle is non-null, the key is expected to exist because onSaveInstanceState
        // always writes it. The restored result may itself be null.
        if (savedInstanceState != null)
            ezTiResult = savedInstanceState.<SavedState>getParcelable(WelcomeActivityEzride.class.getName()).getEzTiResult();

        // On a fresh start this shows the loading page and begins fetching whatever is still
        // missing.
        tryShowContent();

        downloadCgManager.getDownloadCgProgressLiveData().observe(this, new Observer<DownloadCgProgress>() {
            // Compared by reference. Any new DownloadCgState object triggers a full
            // tryShowContent, while a new progress on the same state only refreshes the bar.
            // Starting at null means the first non-null state also triggers a full refresh.
            DownloadCgState lastState = null;
            @Override
            public void onChanged(DownloadCgProgress progress)
            {
                final DownloadCgState state = (progress != null) ? progress.state : null;
                if (lastState != state)
                    tryShowContent();
                else if (pageDownload.getVisibility() == View.VISIBLE && progress != null)
                    refreshDownloadProgress(progress);

                lastState = state;
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        downloadCgFinishedReceiver.register(this);
        onBillingFragmentChangedReceiver.register(this);
        onProductsDbChangedReceiver.register(this, false);
        onRequestPermissionsResultReceiver.register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        downloadCgFinishedReceiver.unregister(this);
        onBillingFragmentChangedReceiver.unregister(this);
        onProductsDbChangedReceiver.unregister(this);
        onRequestPermissionsResultReceiver.unregister(this);
    }

    @Override
    public void onDestroy()
    {
        // The logo animation repeats forever, so it has to be cancelled explicitly when the
        // activity goes away.
        if (logoVehsAnimator != null)
            logoVehsAnimator.cancel();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The key matches the read in onCreate.
        outState.putParcelable(WelcomeActivityEzride.class.getName(), new SavedState(ezTiResult));
    }

    @Override
    protected boolean canShowNotificationPopup() { return false; }
    @Override
    public boolean canCheckLicenseExpirationAndShowProductsDialog() { return false; }
    @Override
    public boolean canCheckTtVersionsOnCreate() { return false; }
    @Override
    protected boolean canShowAd() { return false; }
    @Override
    public String getOptTrackScreenName() { return "WelcomeEzr"; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.welcome_activity_ezride_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int i = item.getItemId();

        if (i == R.id.enter_promo_code)
        {
            // The dialog id passed here is the string onEnterTextDialogDone checks to recognise
            // the promo-code result.
            EnterTextDialog.show(getSupportFragmentManager(), null, null, "DIALOG_ID_ENTER_PROMO_CODE", getString(R.string.welcome_ez_prompt_enter_promo_code), "", "", "");
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTaskCompleted(String taskIdent, TaskInterfaces$ITaskResult taskResult, @Nullable Bundle dlgParams)
    {
        if (taskIdent.equals("TASK_GET_TT_INFOS"))
        {
            CmnGroupFunc$GetTtInfosResult res = (CmnGroupFunc$GetTtInfosResult) taskResult;
            if (res.isValidResult())
            {
                // Stores the tt infos in the common db, after which tryShowContent can check
                // availability and move on to fetching the EZ TI result.
                gct.getCommonDb().setTtInfos(res.getTtInfos(), res.getCurrLocWithinTts(), false);
                tryShowContent();
            }
            else
            {
                // An invalid result only shows an error. Nothing here retries, so the screen stays
                // on the loading page.
                getSimpleDialogs().showErrorMsg(gct, res, true);
            }
        }
        else if (taskIdent.equals("TASK_EZ_TI"))
        {
            CgwsEzrSeparateApps$CgwsEzTiResult res = (CgwsEzrSeparateApps$CgwsEzTiResult) taskResult;
            if (res.isValidResult())
            {
                // Set before tryShowContent, because that method needs it to leave the loading
                // page.
                ezTiResult = res;

                gct.getCommonDb().setTiResult(res);
                gct.getProductsDb().setProductsInfo(res.getProductsInfo());
                // One license end date from the result applies to every tt ident. For example, tts
                // A and B both map to the same date.
                DateMidnight licenseTo = CppUtils$CppDateTimeUtils.getDateFromCpp(res.getLicenseTo());
                HashMap<String, DateMidnight> map = new HashMap<>();
                for (CgwsEzrBase$CgwsEzTt ezTt : res.getTts())
                    map.put(ezTt.getIdent(), licenseTo);
                gct.getLicenseDb().setLicensesTo(map, true, ImmutableList.of());

                tryShowContent();
            }
            else
            {
                getSimpleDialogs().showErrorMsg(gct, res, true);
            }
        }
        else
        {
            throw new RuntimeException("Not implemented");
        }
    }

    @Override
    public void onProductsDialogDismiss(String dialogId, int result)
    {

    }

    @Override
    public void onEnterTextDialogDone(String dialogId, boolean cancelled, String name)
    {
        // Only the promo-code dialog is expected here. Any other id throws.
        if (dialogId.equals("DIALOG_ID_ENTER_PROMO_CODE"))
        {
            // Cancelling or entering empty text changes nothing.
            if (!cancelled && !TextUtils.isEmpty(name))
            {
                gct.getLicenseDb().addPromoCode(name);

                // Clearing the result makes tryShowContent show loading and request a fresh EZ TI
                // result after the code is stored.
                ezTiResult = null;
                tryShowContent();
            }
        }
        else
        {
            throw new RuntimeException("Not implemented");
        }
    }

    private void tryShowContent()
    {
        if (ezTiResult != null && gct.getCommonDb().getAvailTtInfos() != null)
        {
            pageLoading.setVisibility(View.GONE);

            final CgwsEzrSeparateApps$CgwsEzWelcomeInfo welcomeInfo = ezTiResult.getWelcomeInfo();

            // The server-provided welcome texts are HTML rendered with custom spans.
            textDownload.setText(CustomHtml.fromHtmlWithCustomSpans(this, welcomeInfo.getTextDownload()));
            btnDownload.setText(CustomHtml.fromHtmlWithCustomSpans(this, welcomeInfo.getBtnDownload()));

            textLicense.setText(CustomHtml.fromHtmlWithCustomSpans(this, welcomeInfo.getTextLicense()));
            btnContinue.setText(CustomHtml.fromHtmlWithCustomSpans(this, welcomeInfo.getBtnContinue()));
            btnBuyLicense.setText(CustomHtml.fromHtmlWithCustomSpans(this, welcomeInfo.getBtnBuy()));

            // flag 2: continue button, flag 4: buy button, flag 1: download page
            btnContinue.setVisibility((welcomeInfo.getFlags() & 2) != 0 ? View.VISIBLE : View.GONE);
            btnBuyLicense.setVisibility((welcomeInfo.getFlags() & 4) != 0 ? View.VISIBLE : View.GONE);

            // A missing progress value is treated as an empty state with progress -1, so the
            // checks below need no null handling.
            DownloadCgProgress dg = downloadCgProgressLiveData.getValue();
            if (dg == null)
                dg = new DownloadCgProgress(new DownloadCgState(ImmutableList.of(), ImmutableList.of(), false), -1);

            // A non-empty queue always shows the progress view, with the download button hidden,
            // even if every tt is already available.
            if (dg.state.upcomingDownloads.size() > 0)
            {
                pageDownload.setVisibility(View.VISIBLE);
                pageContinue.setVisibility(View.GONE);

                btnDownload.setVisibility(View.GONE);
                progressRoot.setVisibility(View.VISIBLE);

                refreshDownloadProgress(dg);
            }
            else
            {
                // True only if every tt ident is a key of the available tt infos. An empty tts
                // list also counts as true.
                boolean allTtsAvailable = true;
                for (CgwsEzrBase$CgwsEzTt ezTt : ezTiResult.getTts())
                {
                    if (!gct.getCommonDb().getAvailTtInfos().getTtInfos().containsKey(ezTt.getIdent()))
                    {
                        allTtsAvailable = false;
                        break;
                    }
                }
                boolean showDownload = !allTtsAvailable;

                // The download button needs both a missing tt and flag bit 1. With the bit clear,
                // a missing tt does not block the continue page.
                if (showDownload && ((welcomeInfo.getFlags() & 1) != 0))
                {
                    pageDownload.setVisibility(View.VISIBLE);
                    pageContinue.setVisibility(View.GONE);

                    btnDownload.setVisibility(View.VISIBLE);
                    progressRoot.setVisibility(View.GONE);
                }
                else if (pageDownload.getVisibility() == View.VISIBLE && progressRoot.getVisibility() == View.VISIBLE)
                {
                    // The end offset moves the page past the left edge by its left plus its width
                    // plus the dimension. For example, left 32, width 600 and a 96 px dimension
                    // give -728.
                    ObjectAnimator an = ObjectAnimator.ofFloat(pageDownload, "translationX", 0, -pageDownload.getLeft() - pageDownload.getWidth() - getResources().getDimensionPixelOffset(R.dimen.dp48));
                    an.setDuration(200);
                    an.setInterpolator(new AccelerateInterpolator());
                    an.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);

                            pageDownload.setVisibility(View.GONE);
                            pageContinue.setVisibility(View.VISIBLE);

                            // The continue page was GONE, so its width and right are 0 until it is
                            // laid out. The slide-in waits for the next global layout to get real
                            // sizes.
                            if (pageContinue.getViewTreeObserver() != null && pageContinue.getViewTreeObserver().isAlive())
                            {
                                pageContinue.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout()
                                    {
                                        // Removing the listener first makes it run once. Before
                                        // API 16 the method had the older name.
                                        if (Build.VERSION.SDK_INT < 16) pageContinue.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        else pageContinue.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                        // Starts to the right of the screen by width plus right
                                        // plus the dimension, then slides to 0.
                                        ObjectAnimator an = ObjectAnimator.ofFloat(pageContinue, "translationX", pageContinue.getWidth() + pageContinue.getRight() + getResources().getDimensionPixelOffset(R.dimen.dp48), 0);
                                        an.setDuration(200);
                                        an.setInterpolator(new DecelerateInterpolator());
                                        an.start();
                                    }
                                });
                            }
                        }
                    });
                    an.start();
                }
                else
                {
                    // No download page was showing progress, so the pages are switched without
                    // animation.
                    pageDownload.setVisibility(View.GONE);
                    pageContinue.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            pageLoading.setVisibility(View.VISIBLE);
            pageDownload.setVisibility(View.GONE);
            pageContinue.setVisibility(View.GONE);

            // Tt infos are fetched first. The EZ TI request waits until the billing fragment is no
            // longer before adding licenses. The billing receiver calls tryShowContent again when
            // that changes.
            if (gct.getCommonDb().getAvailTtInfos() == null)
                executeGetTtInfosIfCan();
            else if (!getBillingFragment().isBeforeAddingLicenses())
                executeGetEzTiIfCan();
        }
    }

    private void refreshDownloadProgress(DownloadCgProgress downloadCgProgress)
    {
        DownloadCgState state = downloadCgProgress.state;
        String text = "";
        int progress = -1;
        int max = -1;

        if (downloadCgProgress.currDownloadProgress == 10000)
        {
            text = getString(R.string.download_service_generating_data);
        }
        else if (state.finishedFileSize > 0 || state.pendingFileSize > 0 || state.getCurrentDownloadFileSize() > 0)
        {
            // A negative progress such as the -1 default counts as 0, and so does a negative
            // current file size.
            long currProgress = Math.max(0, downloadCgProgress.currDownloadProgress);
            // Multiplying in long before dividing keeps the fraction and avoids int overflow on
            // large sizes.
            currProgress = currProgress * Math.max(0, state.getCurrentDownloadFileSize()) / 10000;
            progress = state.finishedFileSize + (int) currProgress;
            max = state.finishedFileSize + Math.max(0, state.getCurrentDownloadFileSize()) + state.pendingFileSize;

            text = TimeAndDistanceUtils.getMegabytesProgress(this, progress, max);
        }

        progressBarDownload.setMax(max);
        progressBarDownload.setProgress(progress);
        // Stays indeterminate while progress is 0 or less, which covers the generating stage and
        // the case where all sizes are 0 with empty text.
        progressBarDownload.setIndeterminate(progress <= 0);
        progressText.setText(text);
    }

    private void executeGetTtInfosIfCan()
    {
        // Skips if the task is already queued, so repeated tryShowContent calls do not stack
        // requests.
        if (!getTaskHandler().containsTask("TASK_GET_TT_INFOS"))
        {
            // Passes the current location point, or an invalid one when none is known.
            final CmnGroupFunc$GetTtInfosParam param = gct.getFactory().createGetTtInfosParam(LocationUtils.getCurrLocPointOrInvalid(this), true);

            getTaskHandler().cancelTask("TASK_GET_TT_INFOS");
            getTaskHandler().executeTask("TASK_GET_TT_INFOS", param, null, true);
        }
    }

    private void executeGetEzTiIfCan()
    {
        // Fetches only when no result is held and no request is pending.
        if (ezTiResult == null && !getTaskHandler().containsTask("TASK_EZ_TI"))
        {
            CgwsEzrSeparateApps$CgwsEzTiParam param = new CgwsEzrSeparateApps$CgwsEzTiParam();
            getTaskHandler().executeTask("TASK_EZ_TI", param, null, true);
        }
    }

    private final BillingFragment.OnBillingFragmentChangedReceiver onBillingFragmentChangedReceiver = new BillingFragment.OnBillingFragmentChangedReceiver() {
        // Any billing change invalidates ezTiResult and reloads it through tryShowContent.
        @Override
        public void onBillingFragmentChanged()
        {
            if (ezTiResult == null)
            {
                // When no result is loaded yet and the billing step is past adding licenses but
                // got a non-zero purchases response code, the failure is shown with its
                // description.
                if (!getBillingFragment().isBeforeAddingLicenses()
                        && getBillingFragment().getGetPurchasesResponseCode() != 0)
                    Toast.makeText(WelcomeActivityEzride.this, getString(R.string.billing_fragment_recover_purchases_failed) + "\n" + BillingFragment.getResponseDesc(getBillingFragment().getGetPurchasesResponseCode()), Toast.LENGTH_LONG).show();
            }
            ezTiResult = null;
            tryShowContent();
        }
    };

    private final DownloadCgForegroundService.DownloadCgFinishedReceiver downloadCgFinishedReceiver = new DownloadCgForegroundService.DownloadCgFinishedReceiver() {
        // Reports download errors and refreshes tt infos when the downloaded data changed.
        @Override
        public void onDownloadCgFinished(DownloadCgKey downloadCgKey, boolean dataChanged, @Nullable TaskErrors$ITaskError err)
        {
            if (err != null && !err.isOk())
            {
                Toast.makeText(WelcomeActivityEzride.this, err.getDecoratedMsg(gct), Toast.LENGTH_SHORT).show();

                // Only a base error with id -7 leads to asking for external storage write access,
                // and only when it is not already granted. Request code 200 differs from 0, so the
                // permission receiver does not continue to the app.
                if (TaskErrors$BaseError.isBaseError(err) && ((TaskErrors$BaseError)err).getId() == -7)
                {
                    if (ContextCompat.checkSelfPermission(WelcomeActivityEzride.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(WelcomeActivityEzride.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 200);
                }
            }

            if (dataChanged)
            {
                // A running request could return stale availability, so it is cancelled before a
                // new one starts. Its result then reaches tryShowContent through onTaskCompleted.
                getTaskHandler().cancelTask("TASK_GET_TT_INFOS");
                executeGetTtInfosIfCan();
            }
        }
    };

    private final ProductsDb.OnProductsDbChangedReceiver onProductsDbChangedReceiver = new ProductsDb.OnProductsDbChangedReceiver() {
        @Override
        public void onProductsDbChanged()
        {
            ezTiResult = null;
            tryShowContent();
        }
    };

    private BaseActivity$OnRequestPermissionsResultReceiver onRequestPermissionsResultReceiver = new BaseActivity$OnRequestPermissionsResultReceiver() {
        @Override
        public void onRequestPermissionsResultReceived(Context context, int requestCode, String[] permissions, int[] grantResults)
        {
            // Code 0 comes from the continue button. Any non-empty result continues, whether or
            // not the permission was granted.
            if (requestCode == 0 && grantResults.length > 0)
                continueToApp();
        }
    };

    private void continueToApp()
    {
        finish();
        startActivity(MainActivity.createIntent(WelcomeActivityEzride.this, R.id.journeys, null));
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        gct.getLocalDb().setFirstRunFinished(true);
    }
}
