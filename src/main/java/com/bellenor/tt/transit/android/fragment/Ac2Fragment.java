/*
 * Shows a search screen that turns typed or spoken text into place suggestions from a local
 * suggestion task, can extend them with Google place predictions, and reports the chosen place to
 * a target through enter and exit animations. Each text change cancels and restarts the local
 * query. Its first result starts the enter animation, and later pages come through the adapter's
 * paging; once local results run out, the paging row can start a Google autocomplete query, whose
 * predictions are appended without duplicates. Picking a Google prediction that lacks a location
 * first runs a place-detail task behind a progress dialog, then goes on to selection or to the
 * save-place dialog. The shared fields result, canLoadGoogleAc, optGoogleApiKey and the
 * enter-animation flags decide what the adapter shows and whether a page request runs now or waits
 * in pendingNextPageParam.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bellenor.liban.adapter.BaseAdapterWithPaging;
import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.dialog.ProgressDialog$OnProgressDialogCancel;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.location.LocationHandler$ILocationTask;
import com.bellenor.liban.location.LocationHandler$LocationHandlerListener;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcAlgId;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$PlaceType;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GooglePlaceAutocompleteParam;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GooglePlaceAutocompleteResult;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GooglePlaceDetailParam;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GooglePlaceDetailResult;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GooglePrediction;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivityCommon$IBaseActivityWithDrawer;
import com.bellenor.tt.transit.android.common.CustomPlaces$CurrentLoc;
import com.bellenor.tt.transit.android.common.CustomPlaces$GoogleAcPlace;
import com.bellenor.tt.transit.android.common.CustomPlaces$IUserPlace;
import com.bellenor.tt.transit.android.common.CustomPlaces$IUserPlaceCandidate;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.NameUserPlaceCandidateDialog;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.AnimationUtils;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.bellenor.liban.dialog.ProgressDialog;

public class Ac2Fragment extends BaseFragment implements
        TaskInterfaces$ITaskResultListener,
        ProgressDialog$OnProgressDialogCancel,
        NameUserPlaceCandidateDialog.OnNameUserPlaceCandidateDialogDone,
        LocationHandler$LocationHandlerListener
{
    /**
     * Also serves as the key under which SavedState is stored in the instance-state bundle.
     */
    public static final String FRAGMENT_TAG = Ac2Fragment.class.getName();

    /**
     * Ids given to the location and task handlers; onTaskCompleted dispatches on the three task
     * ids and throws for any other id.
     */
    private static final String GET_LOC_ID_SUGGESTIONS = "GET_LOC_ID_SUGGESTIONS";
    private static final String TASK_GET_SUGGESTIONS = "TASK_GET_SUGGESTIONS";
    private static final String TASK_GOOGLE_PLACE_AUTOCOMPLETE = "TASK_GOOGLE_PLACE_AUTOCOMPLETE";
    private static final String TASK_GOOGLE_PLACE_DETAIL = "TASK_GOOGLE_PLACE_DETAIL";
    /**
     * Dialog id checked in onProgressDialogCancel to cancel the place-detail task.
     */
    private static final String DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS = "DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS";
    /**
     * Keys of the userData bundle that carries the original Google place and the save-or-select
     * choice from executeGooglePlaceDetailTaskIfCan to the detail result.
     */
    private static final String BUNDLE_GOOGLE_AC_PLACE = "BUNDLE_GOOGLE_AC_PLACE";
    private static final String BUNDLE_ADD_TO_USER_PLACES = "BUNDLE_ADD_TO_USER_PLACES";

    private GlobalContext gct;
    private TaskHandler taskHandler;
    private LocationHandler locationHandler;

    private View rootList;
    private Toolbar toolbar;
    private android.widget.EditText editText;
    private ListView listView;
    private View googleLogoFooter;

    private InputMethodManager inputMethodManager;
    /**
     * Read from the fragment arguments in onActivityCreated; the handlers below assume it is set.
     */
    private AcFragmentParam param;
    /**
     * Latest valid local result; its text, page index and more-results flag drive paging and the
     * Google query, and they decide whether a Google result still matches the list.
     */
    private CmnAutocomplete$AcGetSuggestionsResult result;
    /**
     * Passed unchanged into every suggestion query.
     */
    private ImmutableList<String> ttIdentsWithPriority;
    /**
     * Built from the places db for the selected group and the opposite place id, and rebuilt when
     * user places change, so that queries see the new set.
     */
    private CmnAutocomplete$AcAlgId acAlgId;
    /**
     * Null when Google autocomplete is switched off in shared prefs; every Google path tests for
     * an empty key and then does nothing.
     */
    private String optGoogleApiKey;
    /**
     * Whether Google predictions may be loaded; it starts from a resource, becomes true when the
     * load row is tapped, and survives recreation through SavedState.
     */
    private boolean canLoadGoogleAc = false;
    /**
     * Origin for local queries; it holds a default or the latest live location.
     */
    private LocPoint currentLocPoint = LocPoint.INVALID;
    /**
     * A configured fixed point when the bias radius resource is positive, otherwise INVALID, so
     * that the current location is used instead.
     */
    private LocPoint googleAcLocBiasingLocPoint;
    /**
     * Holds -1 when no radius is configured; the Google query then gets -1.
     */
    private int googleAcLocBiasingRadius;
    private ProgressDialog progressDialog;
    /**
     * When true, list rows get card backgrounds by position and the toolbar gets a back icon.
     */
    private boolean isListWithSingleCard;

    /**
     * Exit is allowed only after the enter animation has finished, and a second enter start is
     * ignored once one has started.
     */
    private boolean enterAnimationStarted = false;
    private boolean enterAnimationFinished = false;

    /**
     * Next-page query held back while the screen is not fully visible; finishEnterAnimation sends
     * it, and any new text discards it.
     */
    private CmnAutocomplete$AcGetSuggestionsParam pendingNextPageParam = null;

    private MenuItem menuItemMicOrClear;

    /**
     * Rebuilds acAlgId and re-runs the current text only when the user places the db would now
     * supply differ from those inside acAlgId, so a change to history places alone causes no new
     * query.
     */
    private final PlacesDb.OnPlacesDbChangedReceiver onPlacesDbChangedReceiver = new PlacesDb.OnPlacesDbChangedReceiver()
    {
        @Override public void onPlacesDbChangedReceiver(boolean histPlacesChanged, boolean userPlacesChanged, boolean firstHistPlaceSynced)
        {
            if (userPlacesChanged)
            {
                if (!EqualsUtils.itemsEqual(gct.getPlacesDb().generateAcUserPlaces(), acAlgId.getUserPlaces()))
                {
                    // places db changed - run ac query again
                    acAlgId = gct.getPlacesDb().createAcAlgId(gct.getCommonDb().getSelectedGroupId(), param.getOptOppositePlaceId());
                    executeGetSuggestions(editText.getText().toString());
                }
            }
        }
    };

    /**
     * Stores param as the fragment argument, so it survives recreation and onActivityCreated can
     * read it back.
     */
    public static Ac2Fragment newInstance(AcFragmentParam param)
    {
        final Ac2Fragment result = new Ac2Fragment();
        FragmentUtils.setArgumentParcelable(result, param);
        return result;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.ac2_fragment, container, false);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        editText  = (EditText) v.findViewById(R.id.edit_text);
        rootList = v.findViewById(R.id.root_list);
        listView = (ListView) v.findViewById(android.R.id.list);

        // Layouts without a root_list wrapper animate the list itself.
        if (rootList == null) rootList = listView;

        return v;
    }

    /**
     * Wires the handlers, views and listeners. The TextWatcher must be attached before a restored
     * text is set, so that setting that text starts a query.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        final Resources res = getResources();
        gct = GlobalContext.get(getActivity());
        BaseViewModel vm = BaseViewModel.loadFor(this);
        taskHandler = vm.getTaskHandler();
        vm.getSimpleDialogs();
        locationHandler = vm.getLocationHandler();
        FragmentUtils.getNestedTagNotNull(this);

        param = (AcFragmentParam) FragmentUtils.getArgumentParcelable(this);

        ttIdentsWithPriority = gct.getCommonDb().getTtIdentsWithPriority();
        // A null key disables the Google row, the Google query and the detail lookup alike.
        optGoogleApiKey = gct.getSharedPrefDb().getGoogleAcEnabled() ? gct.getCommonDb().getGoogleApiKey() : null;
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        isListWithSingleCard = res.getBoolean(R.bool.ac2_fragment_list_single_card);

        // A positive radius resource switches Google queries to a fixed bias point and radius. For
        // example, a radius of 0 leaves the point INVALID and the radius -1, so
        // executeGooglePlaceAutocompleteIfCan uses the current location and sends no radius.
        if (res.getInteger(R.integer.ac_fragment_loc_biasing_radius) > 0)
        {
            googleAcLocBiasingLocPoint = new LocPoint(res.getInteger(R.integer.def_lat_e6), res.getInteger(R.integer.def_lng_e6));
            googleAcLocBiasingRadius = res.getInteger(R.integer.ac_fragment_loc_biasing_radius);
        }
        else
        {
            googleAcLocBiasingLocPoint = LocPoint.INVALID;
            googleAcLocBiasingRadius = -1;
        }

        // The Google logo footer is added before setAdapter. It stays hidden until Google
        // predictions are requested or shown, and it is not selectable.
        googleLogoFooter = getActivity().getLayoutInflater().inflate(R.layout.ac2_fragment_google_logo, listView, false);
        googleLogoFooter.setVisibility(View.GONE);
        listView.addFooterView(googleLogoFooter, null, false);

        // Must come after param is read, since it uses the opposite place id.
        acAlgId = gct.getPlacesDb().createAcAlgId(gct.getCommonDb().getSelectedGroupId(), param.getOptOppositePlaceId());
        adapter = new Adapter(getActivity());
        listView.setAdapter(adapter);

        final int color = res.getColor(R.color.ic_color_light);

        // Only the single-card layout gets a back arrow; tapping it leaves with no selection.
        if (isListWithSingleCard)
        {
            toolbar.setNavigationIcon(BitmapUtils.getColoredDrawable(getActivity(), R.drawable.ic_back_white, res.getColor(R.color.ic_color_light)));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() { @Override public void onClick(View v)
            {
                gct.getAnalytics().sendEvent("Autocomplete", "OnTap:Up", "", 0);
                startExitAnimationIfCan(null);
            }});
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() { @Override public boolean onMenuItemClick(MenuItem item)
        {
            // One menu item serves two roles. With empty text it starts speech input; otherwise it
            // clears the text, which through the TextWatcher re-runs the query for the empty
            // string.
            if (item.getItemId() == R.id.mic_or_clear)
            {
                if (TextUtils.isEmpty(editText.getText()))
                {
                    // voice recognition
                    gct.getAnalytics().sendEvent("Autocomplete", "OnTap:Mic", "", 0);
                    PackageManager pm = getActivity().getPackageManager();
                    // Checks that some activity handles speech recognition before starting the
                    // intent; with none, a toast is shown instead.
                    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
                    if (activities.size() == 0)
                    {
                        Toast.makeText(getActivity(), R.string.voice_recognition_not_available, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.talk));
                        // Request code 100 is matched in onActivityResult.
                        startActivityForResult(intent, 100);
                    }
                }
                else
                {
                    // clear
                    gct.getAnalytics().sendEvent("Autocomplete", "OnTap:Clear", "", 0);
                    editText.setText("");
                }
                return true;
            }
            else if (item.getItemId() == R.id.my_location)
            {
                gct.getAnalytics().sendEvent("Autocomplete", "OnTap:CurrLoc", "", 0);
                // Reports the current location as the selected place through the exit animation.
                startExitAnimationIfCan(CustomPlaces$CurrentLoc.singleton());
                return true;
            }
            else if (item.getItemId() == R.id.select_on_map)
            {
                gct.getAnalytics().sendEvent("Autocomplete", "OnTap:SelectOnMap", "", 0);
                hideKeyboard();
                // Select on map skips the exit animation and tells the target directly, with
                // selectOnMap true.
                finishExitAnimation(true);
                return true;
            }
            else
            {
                return false;
            }
        }});

        toolbar.inflateMenu(R.menu.ac2_fragment_menu);
        PhoneBitmapUtils.changeMenuIconColors(toolbar.getMenu(), color, 0);

        menuItemMicOrClear = toolbar.getMenu().findItem(R.id.mic_or_clear);

        // Hides and disables the item when the caller asks, and tolerates a menu without it.
        if (param.getHideSelectOnMapMenuItem())
        {
            MenuItem selectOnMapItem = toolbar.getMenu().findItem(R.id.select_on_map);
            if (selectOnMapItem != null)
            {
                selectOnMapItem.setVisible(false);
                selectOnMapItem.setEnabled(false);
            }
        }

        editText.setHint(param.getHint());
        final Drawable icMic = BitmapUtils.getColoredDrawable(res.getDrawable(R.drawable.ic_mic_white), color, 0);
        final Drawable icClear = BitmapUtils.getColoredDrawable(res.getDrawable(R.drawable.ic_clear_white), color, 0);
        editText.addTextChangedListener(new TextWatcher()
        {
            // Every edit, including a setText from code, updates the mic/clear item and cancels
            // and restarts the local query.
            @Override public void afterTextChanged(Editable s)
            {
                if (menuItemMicOrClear != null)
                {
                    menuItemMicOrClear.setIcon(TextUtils.isEmpty(s) ? icMic : icClear);
                    menuItemMicOrClear.setTitle(TextUtils.isEmpty(s) ? R.string.mic : R.string.clear);
                }

                executeGetSuggestions(s.toString());
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> parent,View view, int position,long id)
        {
            // Subtracts header views so the position matches adapter positions.
            position -= listView.getHeaderViewsCount();
            // The load-Google row allows Google predictions and starts the query at once;
            // notifyDataSetChanged redraws that row, which getView now shows as a progress row.
            if (adapter.isLoadGoogleAcItem(position))
            {
                gct.getAnalytics().sendEvent("Autocomplete", "OnTap:EnableGoogleAcPlaces", "", editText.getText().length());
                canLoadGoogleAc = true;
                executeGooglePlaceAutocompleteIfCan();
                adapter.notifyDataSetChanged();
            }
            else
            {
                // Any other row selects its place, passing the caller's data along.
                final CmnAutocomplete$AcSuggestion sugg = adapter.getItem(position);
                onAcFragmentItemSelected(sugg.getPlaceDesc(), param.getData());
            }
        }});

        // Re-attaches to a progress dialog that may have survived recreation, so that a later
        // detail result or cancel can still reach it.
        progressDialog = (ProgressDialog) getChildFragmentManager().findFragmentByTag(ProgressDialog.DEFAULT_FRAGMENT_TAG);

        currentLocPoint = LocationUtils.getCurrLocPointOrDefault(getActivity());

        // After recreation the screen is shown at once, with no animation. Setting the text fires
        // the TextWatcher, which queries again, and finishEnterAnimation runs after layout through
        // post.
        if (savedInstanceState != null)
        {
            SavedState savedState = (SavedState) savedInstanceState.getParcelable(FRAGMENT_TAG);
            canLoadGoogleAc = savedState.canLoadGoogleAc;

            enterAnimationStarted = true;
            enterAnimationFinished = true;
            pendingNextPageParam = null;
            editText.setText(savedState.text);
            toolbar.setVisibility(View.VISIBLE);
            rootList.setVisibility(View.VISIBLE);

            listView.post(new Runnable() { @Override public void run() {
                showKeyboard();
                finishEnterAnimation();
            }});
        }
        else
        {
            // On first show the query runs for the initial text, and its first result starts the
            // enter animation in onTaskCompleted. The 2000 ms fallback shows the screen anyway if
            // nothing has started the animation by then.
            gct.getAnalytics().sendEvent("Autocomplete", "OnShow", "", 0);

            canLoadGoogleAc = res.getBoolean(R.bool.ac_fragment_can_load_google_ac);

            enterAnimationStarted = false;
            enterAnimationFinished = false;
            pendingNextPageParam = null;
            executeGetSuggestions(editText.getText().toString());

            listView.postDelayed(new Runnable() { @Override public void run()
            {
                if (!enterAnimationStarted)
                {
                    finishEnterAnimation();
                }
            }}, 2000);
        }
    }

    /**
     * Puts the first recognition result into the text field, which starts a query through the
     * TextWatcher; a cancelled or empty result leaves the text as it was.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 100)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                ArrayList<String> words = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (words != null && words.size() > 0 && editText != null)
                {
                    editText.setText(words.get(0));
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the location task under GET_LOC_ID_SUGGESTIONS unless it is already running, listens
     * for places db changes, and keeps a drawer locked closed while resumed; onPause undoes all
     * three.
     */
    @Override public void onResume()
    {
        super.onResume();

        if (!locationHandler.containsLocationTask(GET_LOC_ID_SUGGESTIONS))
        {
            locationHandler.runGetLocation(getActivity(), GET_LOC_ID_SUGGESTIONS, null,
                    1, 0, 1000000000, 1000000, 30, 0, false, true);
        }
        onPlacesDbChangedReceiver.register(getActivity(), true);

        if (getActivity() instanceof BaseActivityCommon$IBaseActivityWithDrawer)
        {
            ((BaseActivityCommon$IBaseActivityWithDrawer) getActivity()).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override public void onPause()
    {
        super.onPause();

        locationHandler.cancelLocationTask(GET_LOC_ID_SUGGESTIONS);
        onPlacesDbChangedReceiver.unregister(getActivity());

        if (getActivity() instanceof BaseActivityCommon$IBaseActivityWithDrawer)
        {
            ((BaseActivityCommon$IBaseActivityWithDrawer) getActivity()).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Only the text and canLoadGoogleAc are kept; suggestions are fetched again on restore.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putParcelable(FRAGMENT_TAG, new SavedState(editText.getText().toString(), canLoadGoogleAc));
    }

    /**
     * While resumed, back starts the exit with no selection and is always consumed, even when
     * startExitAnimationIfCan does nothing because the screen is not fully visible yet.
     */
    @Override public boolean onBackPressed()
    {
        if (isResumed())
        {
            gct.getAnalytics().sendEvent("Autocomplete", "OnBack", "", 0);
            startExitAnimationIfCan(null);
            return true;
        }
        else
        {
            return super.onBackPressed();
        }
    }

    @Override public int onGetLocationEvent(LocationHandler$ILocationTask task, int state)
    {
        // Stores the best location for later queries; suggestions already shown are not
        // recomputed.
        currentLocPoint = task.getCurrentBestLocPointEx().getLocPoint();
        return 2;
    }

    @Override public void onTaskCompleted(String taskId, TaskInterfaces$ITaskResult result, Bundle userData)
    {
        // For the local query, an invalid result keeps the previous result and list and shows a
        // toast.
        if (taskId.equals(TASK_GET_SUGGESTIONS))
        {
            final CmnAutocomplete$AcGetSuggestionsResult r = (CmnAutocomplete$AcGetSuggestionsResult) result;
            if (r.isValidResult())
            {
                this.result = r;
                // Page 0 replaces the list and later pages append to it. The last argument is true
                // when the local result has more pages, or when the text is non-empty and a Google
                // key is set, so that a further page can still be requested. For example, text
                // "ab" with no more local results and a key gives true; empty text with no more
                // results gives false.
                if (r.getParam().getPageInd() == 0)
                    adapter.setItems(r.getSuggestions(), r.getParam().getPageInd(), !r.getMoreResults() && (!(r.getParam().getText().length() > 0) || TextUtils.isEmpty(optGoogleApiKey)) ? false : true);
                else
                    adapter.addItems(r.getSuggestions(), r.getParam().getPageInd(), !r.getMoreResults() && (!(r.getParam().getText().length() > 0) || TextUtils.isEmpty(optGoogleApiKey)) ? false : true);
                // A new local page hides the Google footer; it shows again only when a Google
                // query starts or Google predictions arrive.
                googleLogoFooter.setVisibility(View.GONE);
            }
            else
            {
                TaskErrors$TaskError.showToast(gct, result.getError());
            }

            // The first completed query, valid or not, triggers the enter animation after the next
            // layout pass, when heights are measured.
            if (!enterAnimationStarted)
            {
                listView.post(new Runnable() { @Override public void run()
                {
                    startEnterAnimationIfCan();
                }});
            }
        }
        else if (taskId.equals(TASK_GOOGLE_PLACE_AUTOCOMPLETE))
        {
            final WsGoogleApis$GooglePlaceAutocompleteResult r = (WsGoogleApis$GooglePlaceAutocompleteResult) result;
            final CmnAutocomplete$AcGetSuggestionsResult lastResult = this.result;

            // Google predictions are dropped when the local text has changed since the request or
            // when the local result now has more pages, so they are only appended after the final
            // local page for the same text.
            if (lastResult == null || !lastResult.getParam().getText().equals(r.getParam().getInput()) || lastResult.getMoreResults())
            {
                // different result
            }
            else
            {
                final ImmutableList<WsGoogleApis$GooglePrediction> places;
                if (r.isValidResult())
                {
                    places = r.getPredictions();
                }
                else
                {
                    // An invalid Google result counts as no predictions; the footer hides and an
                    // empty page is appended.
                    places = ImmutableList.of();
                }

                ImmutableList.Builder<CmnAutocomplete$AcSuggestion> builder = ImmutableList.builder();
                // Collects Google places already in the list, whether shown directly or as the
                // origin of a saved user place, keyed by name, description and Google place id,
                // e.g. "Cafe|Main St|id1"; predictions with the same key are skipped.
                HashMap<String, CustomPlaces$GoogleAcPlace> googleIdsFromDb = new HashMap<>();
                for (int i = 0; i < adapter.getItemsCount(); i++)
                {
                    final CmnAutocomplete$AcSuggestion sugg = adapter.getItem(i);
                    CustomPlaces$GoogleAcPlace googlePlace = null;
                    if (sugg.getPlaceDesc() instanceof CustomPlaces$GoogleAcPlace)
                    {
                        googlePlace = (CustomPlaces$GoogleAcPlace) sugg.getPlaceDesc();
                    }
                    else if (sugg.getPlaceDesc() instanceof CustomPlaces$IUserPlace)
                    {
                        CustomPlaces$IUserPlace userPlace = (CustomPlaces$IUserPlace) sugg.getPlaceDesc();
                        if (userPlace.getOrigPlace() instanceof CustomPlaces$GoogleAcPlace)
                            googlePlace = (CustomPlaces$GoogleAcPlace) userPlace.getOrigPlace();
                    }

                    if (googlePlace != null)
                    {
                        googleIdsFromDb.put(googlePlace.getName() + "|" + googlePlace.getDesc() + "|" + googlePlace.getGooglePlaceId(), googlePlace);
                    }
                }
                PlacesDb placesDb = gct.getPlacesDb();
                for (WsGoogleApis$GooglePrediction prediction : places)
                {
                    final CustomPlaces$GoogleAcPlace cp = CustomPlaces$GoogleAcPlace.create(prediction);
                    if (!googleIdsFromDb.containsKey(cp.getName() + "|" + cp.getDesc() + "|" + cp.getGooglePlaceId()))
                    {
                        // A prediction that the db matches to a saved user place is shown as that
                        // user place.
                        final CmnPlaces$ICustomPlace fixedUserCp = placesDb.tryFixUserPlace(cp);
                        builder.add(createAcSuggestion(fixedUserCp != null ? fixedUserCp : cp, gct));
                    }
                }
                googleLogoFooter.setVisibility(places.size() > 0 ? View.VISIBLE : View.GONE);

                // Appended as the page after the last local one with no further pages, so paging
                // stops after the Google results.
                adapter.addItems(builder.build(), lastResult.getParam().getPageInd() + 1, false);
            }
        }
        else if (taskId.equals(TASK_GOOGLE_PLACE_DETAIL))
        {
            // The dialog is dismissed before the result is handled, valid or not.
            if (progressDialog != null)
                progressDialog.dismiss();

            final WsGoogleApis$GooglePlaceDetailResult r = (WsGoogleApis$GooglePlaceDetailResult) result;
            if (r.isValidResult())
            {
                // The place stored in userData has no location; clone gives it the fetched one,
                // and the stored flag chooses between saving it as a user place and selecting it.
                final CustomPlaces$GoogleAcPlace origGooglePlace = userData.getParcelable(BUNDLE_GOOGLE_AC_PLACE);
                final CustomPlaces$GoogleAcPlace finalGooglePlace = origGooglePlace.clone(r.getLocation());
                if (userData.getBoolean(BUNDLE_ADD_TO_USER_PLACES))
                {
                    onTryNameUserPlaceCandidateDialog(finalGooglePlace);
                }
                else
                {
                    onAcFragmentItemSelected(finalGooglePlace, param.getData());
                }
            }
            else
            {
                TaskErrors$TaskError.showToast(gct, result.getError());
            }
        }
        else throw new RuntimeException("Not implemented");
    }

    /**
     * Cancelling the progress dialog cancels the detail task, so no selection follows, and it
     * clears progressDialog so the next show creates a new dialog.
     */
    @Override public void onProgressDialogCancel(String dialogId, Bundle userData)
    {
        if (dialogId.equals(DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS))
        {
            progressDialog = null;
            taskHandler.cancelTask(TASK_GOOGLE_PLACE_DETAIL);
        }
        else throw new RuntimeException("Not implemented");
    }

    /**
     * A Google place without a valid location is first fetched with addToUserPlaces true, and the
     * detail result calls back here with a located copy. Otherwise the save dialog opens only if
     * the activity is attached and the feature check passes, with this fragment as target so the
     * answer returns to onNameUserPlaceCandidateDialogDone.
     */
    public void onTryNameUserPlaceCandidateDialog(CustomPlaces$IUserPlaceCandidate candidate)
    {
        if (candidate instanceof CustomPlaces$GoogleAcPlace && !candidate.getLocPoint().isValid())
        {
            executeGooglePlaceDetailTaskIfCan((CustomPlaces$GoogleAcPlace) candidate, true);
        }
        else if (getActivity() != null && gct.checkCanUseAppFeature(getActivity(), 32L))
        {
            final NameUserPlaceCandidateDialog dialog = NameUserPlaceCandidateDialog.newInstance(candidate);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), NameUserPlaceCandidateDialog.FRAGMENT_TAG);
        }
    }

    /**
     * Only a confirmed dialog saves the place under the entered name and description; if the db
     * reports the change to onPlacesDbChangedReceiver, the list is queried again.
     */
    @Override public void onNameUserPlaceCandidateDialogDone(boolean cancelled, CustomPlaces$IUserPlaceCandidate candidate, String name, String desc)
    {
        if (!cancelled)
        {
            gct.getPlacesDb().addUserPlace(candidate, name, desc);
        }
    }

    /**
     * A Google place still at LocPoint.INVALID goes through the detail task first, whose result
     * calls this method again with a located copy. Any other place is logged and passed to the
     * exit animation, which hands it to the target.
     */
    public void onAcFragmentItemSelected(CmnPlaces$IPlaceDesc ipd, ApiBase$IApiParcelable data)
    {
        if (ipd instanceof CustomPlaces$GoogleAcPlace)
        {
            final CustomPlaces$GoogleAcPlace googlePlace = (CustomPlaces$GoogleAcPlace) ipd;

            if (googlePlace.getLocPoint().equals(LocPoint.INVALID))
            {
                // invalid location - get details and then call onAcFragmentItemSelected() again
                executeGooglePlaceDetailTaskIfCan(googlePlace, false);
            }
            else
            {
                gct.getAnalytics().sendEvent("Autocomplete", "OnTap:ListItem", ipd.getPlaceId().getGoogleAnalyticsId(), editText.getText().length());
                startExitAnimationIfCan(ipd);
            }
        }
        else
        {
            gct.getAnalytics().sendEvent("Autocomplete", "OnTap:ListItem", ipd.getPlaceId().getGoogleAnalyticsId(), editText.getText().length());
            startExitAnimationIfCan(ipd);
        }
    }

    /**
     * Waits 100 ms, and asks for the keyboard only if the field actually took focus.
     */
    private void showKeyboard()
    {
        editText.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                if(editText.requestFocus())
                {
                    inputMethodManager.showSoftInput(editText, 0);
                }
            }
        }, 100);
    }

    private void hideKeyboard()
    {
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * True once the enter animation has finished and the toolbar is visible; both the exit and the
     * immediate loading of a next page require it.
     */
    private boolean isFullyVisible()
    {
        return enterAnimationFinished && toolbar.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs at most once per show, since the started flag blocks repeats. The list starts
     * transparent and shifted down by half of toolbar plus list height, e.g. a 56 px toolbar and
     * an 800 px list give (56 + 800) / 2 = 428 px. It then slides to 0 and fades in over 300 ms
     * together with any animators the target adds; with zero height the end state is set directly.
     */
    private void startEnterAnimationIfCan()
    {
        if (!enterAnimationStarted)
        {
            enterAnimationStarted = true;
            enterAnimationFinished = false;

            showKeyboard();
            AcFragmentTarget target = getTargetIfCan();
            final int height = rootList.getHeight();
            if (height > 0)
            {
                rootList.setTranslationY((toolbar.getHeight() + height) / 2);
                rootList.setVisibility(View.VISIBLE);
                rootList.setAlpha(0);

                // The toolbar shows at once only when forced or in dual-pane mode; otherwise
                // finishEnterAnimation reveals it.
                if (param.getForceShowTopBarImmediately() || gct.getSharedPrefDb().getShowDualPanes())
                    toolbar.setVisibility(View.VISIBLE);

                ArrayList<Animator> list = new ArrayList<>();
                if (target != null)
                    target.onAcFragmentAnimationStart(true, list, param.getData(), null);
                list.add(ObjectAnimator.ofFloat(rootList, View.TRANSLATION_Y, 0));
                list.add(ObjectAnimator.ofFloat(rootList, View.ALPHA, 1));

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(list);
                animatorSet.setDuration(300);
                animatorSet.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    finishEnterAnimation();
                }});
                AnimationUtils.withAddedLayerEnablingListener(animatorSet, rootList);
                animatorSet.start();
            }
            else
            {
                finishEnterAnimation();
            }
        }
    }

    /**
     * Sets the final visible state however it was reached: animation end, fallback timer, zero
     * height or restore. It then tells the target and sends any next-page query deferred while the
     * screen was not fully visible.
     */
    private void finishEnterAnimation()
    {
        enterAnimationStarted = true;
        enterAnimationFinished = true;
        rootList.setTranslationY(0);
        rootList.setAlpha(1.0f);
        rootList.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);

        AcFragmentTarget target = getTargetIfCan();
        if (target != null)
            target.onAcFragmentAnimationFinish(true, false, param.getData());

        if (pendingNextPageParam != null)
        {
            taskHandler.cancelTask(TASK_GET_SUGGESTIONS);
            taskHandler.executeTask(TASK_GET_SUGGESTIONS, pendingNextPageParam, null, true);
            pendingNextPageParam = null;
        }
    }

    /**
     * Ignored until the enter animation has finished and the toolbar is visible, so taps during
     * entry do nothing. It mirrors the enter animation: the toolbar hides at once, and the list
     * slides down by the same half offset and fades out over 300 ms. The target gets selectedIpd,
     * which is null when leaving without a choice.
     */
    private void startExitAnimationIfCan(CmnPlaces$IPlaceDesc selectedIpd)
    {
        if (enterAnimationFinished && isFullyVisible())
        {
            hideKeyboard();
            final int height = rootList.getHeight();
            if (height > 0)
            {
                rootList.setTranslationY(0);
                rootList.setVisibility(View.VISIBLE);
                rootList.setAlpha(1.0f);
                toolbar.setVisibility(View.INVISIBLE);

                ArrayList<Animator> list = new ArrayList<>();
                AcFragmentTarget target = getTargetIfCan();
                if (target != null)
                    target.onAcFragmentAnimationStart(false, list, param.getData(), selectedIpd);
                list.add(ObjectAnimator.ofFloat(rootList, View.TRANSLATION_Y, (toolbar.getHeight() + height) / 2));
                list.add(ObjectAnimator.ofFloat(rootList, View.ALPHA, 0));

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(list);
                animatorSet.setDuration(300);
                animatorSet.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    finishExitAnimation(false);
                }});
                AnimationUtils.withAddedLayerEnablingListener(animatorSet, rootList);
                animatorSet.start();
            }
            else
            {
                finishExitAnimation(false);
            }
        }
    }

    /**
     * Leaves the list invisible with its transform reset, so a later enter animation starts from a
     * known state, then tells the target whether select on map was chosen.
     */
    private void finishExitAnimation(boolean selectOnMap)
    {
        rootList.setTranslationY(0);
        rootList.setAlpha(1.0f);
        rootList.setVisibility(View.INVISIBLE);
        toolbar.setVisibility(View.INVISIBLE);

        AcFragmentTarget target = getTargetIfCan();
        if (target != null)
            target.onAcFragmentAnimationFinish(false, selectOnMap, param.getData());
    }

    /**
     * Always a first-page query (page 0) for the given text. It cancels any running query and
     * drops a deferred next page, so that only the newest text produces results.
     */
    private void executeGetSuggestions(String text)
    {
        CmnAutocomplete$AcGetSuggestionsParam param = gct.getFactory().createAcGetSuggestionsParam(acAlgId, text, currentLocPoint, this.param.getPriorityForNearbyPois(), false, ttIdentsWithPriority, -1, 0);

        pendingNextPageParam = null;
        taskHandler.cancelTask(TASK_GET_SUGGESTIONS);
        taskHandler.executeTask(TASK_GET_SUGGESTIONS, param, null, true);
    }

    /**
     * Runs only after local results are exhausted, when a Google key is present and loading is
     * allowed. The query uses the local result's text, so onTaskCompleted can match the two. It
     * returns whether a query started, and onLoadMoreItems passes that on.
     */
    private boolean executeGooglePlaceAutocompleteIfCan()
    {
        if (result != null && !result.getMoreResults() && !TextUtils.isEmpty(optGoogleApiKey) && canLoadGoogleAc)
        {
            // start google autocomplete query
            WsGoogleApis$GooglePlaceAutocompleteParam param = new WsGoogleApis$GooglePlaceAutocompleteParam(result.getParam().getText(), optGoogleApiKey, googleAcLocBiasingLocPoint != null && googleAcLocBiasingLocPoint.isValid() ? googleAcLocBiasingLocPoint : currentLocPoint, googleAcLocBiasingRadius > 0 ? googleAcLocBiasingRadius : -1, 0, null);
            // The footer shows while the query runs.
            googleLogoFooter.setVisibility(View.VISIBLE);

            taskHandler.cancelTask(TASK_GOOGLE_PLACE_AUTOCOMPLETE);
            taskHandler.executeTask(TASK_GOOGLE_PLACE_AUTOCOMPLETE, param, null, true);
            return true;
        }
        return false;
    }

    /**
     * Does nothing without a Google key. Otherwise it shows or reuses the cancelable progress
     * dialog and sends the original place and the save flag as userData, which the detail result
     * reads back.
     */
    private void executeGooglePlaceDetailTaskIfCan(CustomPlaces$GoogleAcPlace origGooglePlace, boolean addToUserPlaces)
    {
        if (!TextUtils.isEmpty(optGoogleApiKey))
        {
            progressDialog = ProgressDialog.show(getChildFragmentManager(), progressDialog, null, DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS,
                    getString(R.string.google_getting_place_loc_progress), true, true, null);

            WsGoogleApis$GooglePlaceDetailParam param = new WsGoogleApis$GooglePlaceDetailParam(optGoogleApiKey, origGooglePlace.getGooglePlaceId());

            Bundle userData = new Bundle();
            userData.putParcelable(BUNDLE_GOOGLE_AC_PLACE, origGooglePlace);
            userData.putBoolean(BUNDLE_ADD_TO_USER_PLACES, addToUserPlaces);

            taskHandler.executeTask(TASK_GOOGLE_PLACE_DETAIL, param, userData, true);
        }
    }

    private Adapter adapter;

    /**
     * Name and description are resolved once, when the suggestion is built.
     */
    private static CmnAutocomplete$AcSuggestion createAcSuggestion(CmnPlaces$IPlaceDesc ipd, GlobalContext gct)
    {
        return new CmnAutocomplete$AcSuggestion(ipd, ipd.getName(gct), ipd.getDesc(gct));
    }

    /**
     * Implemented by the host to add its own animators to the enter or exit set and to learn when
     * each one finishes; data is the AcFragmentParam payload passed back unchanged.
     */
    public interface AcFragmentTarget
    {
        void onAcFragmentAnimationStart(boolean enter, ArrayList<Animator> list, ApiBase$IApiParcelable data, CmnPlaces$IPlaceDesc selectedIpd);
        void onAcFragmentAnimationFinish(boolean enter, boolean buttonSelectOnMap, ApiBase$IApiParcelable data);
    }

    /**
     * Prefers the target fragment, which is cast without a check and so must implement
     * AcFragmentTarget, then the activity if it implements it. With neither, the animations run
     * without callbacks.
     */
    private AcFragmentTarget getTargetIfCan()
    {
        if (getTargetFragment() != null)
        {
            return (AcFragmentTarget) getTargetFragment();
        }
        else if (getActivity() instanceof AcFragmentTarget)
        {
            return (AcFragmentTarget) getActivity();
        }
        else
        {
            return null;
        }
    }

    /**
     * Values are read back in the order save writes them: text first, then canLoadGoogleAc.
     */
    private static class SavedState extends ApiBase$ApiParcelable
    {
        public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>()
        {
            @Override public SavedState create(ApiDataIO$ApiDataInput in) { return new SavedState(in); }
            @Override public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        public final String text;
        public final boolean canLoadGoogleAc;

        public SavedState(String text, boolean canLoadGoogleAc)
        {
            this.text = text;
            this.canLoadGoogleAc = canLoadGoogleAc;
        }

        public SavedState(ApiDataIO$ApiDataInput in)
        {
            this.text = in.readString();
            this.canLoadGoogleAc = in.readBoolean();
        }

        @Override public void save(ApiDataIO$ApiDataOutput out, int parcelableFlags)
        {
            out.write(text);
            out.write(canLoadGoogleAc);
        }
    }

    /**
     * Pages of suggestions plus the base class's loading row, which also serves as the row that
     * turns on Google predictions.
     */
    public class Adapter extends BaseAdapterWithPaging<CmnAutocomplete$AcSuggestion>
    {
        private final boolean showDescAfterName;
        private final CmnTrips$TripNameStyle styleDescAfterName;

        public Adapter(Context context)
        {
            super(context);

            showDescAfterName = context.getResources().getBoolean(R.bool.ac_fragment_desc_after_name);
            // The style is built only when descriptions go after the name, and is null otherwise.
            styleDescAfterName = showDescAfterName ? new CmnTrips$TripNameStyle(0, context.getResources().getDimension(R.dimen.text_size_small), context.getResources().getColor(R.color.text_tertiary), 0, 0) : null;
        }

        /**
         * True only for the loading row (view type 1) when local results are exhausted, Google
         * loading is not yet allowed and a key exists; the row then asks the user to load Google
         * places.
         */
        public boolean isLoadGoogleAcItem(int position)
        {
            return getItemViewType(position) == 1 && result != null && !result.getMoreResults() && !canLoadGoogleAc && !TextUtils.isEmpty(optGoogleApiKey);
        }

        /**
         * Lets the load-Google row be tapped, in addition to the rows the base class enables.
         */
        @Override public boolean isEnabled(int position)
        {
            return super.isEnabled(position) || isLoadGoogleAcItem(position);
        }

        /**
         * Gives callers a non-null suggestion for the load-Google row, which has no suggestion of
         * its own.
         */
        @Override public CmnAutocomplete$AcSuggestion getItem(int position)
        {
            CmnAutocomplete$AcSuggestion result = super.getItem(position);
            if (result == null && isLoadGoogleAcItem(position))
            {
                return dumbSugg;
            }
            else
            {
                return result;
            }
        }

        @Override protected void setupLoadingView(LoadingView lv)
        {
            // nothing to change
        }

        /**
         * Covers the three types: 0 for group POIs, 1 for the loading row, 2 for other places.
         */
        @Override public int getViewTypeCount()
        {
            return 3;
        }

        /**
         * Splits the base item type 0 by place type, so that recycled views match the two item
         * layouts getViewItem inflates; other base types pass through unchanged.
         */
        @Override public int getItemViewType(int position)
        {
            final int result = super.getItemViewType(position);
            if (result == 0)
            {
                final CmnAutocomplete$AcSuggestion sugg = getItem(position);
                return sugg.getPlaceDesc().getPlaceId().getPlaceType() == CmnPlaces$PlaceType.GROUP_POI ? 0 : 2;
            }
            else
            {
                return result;
            }
        }

        /**
         * The loading row shows a prompt without a progress bar while it is the load-Google row,
         * and a progress label otherwise, e.g. after a tap has set canLoadGoogleAc.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            View result = super.getView(position, convertView, parent);

            if (getItemViewType(position) == 1)
            {
                LoadingView lv = (LoadingView) result;
                if (isLoadGoogleAcItem(position))
                {
                    lv.setProgresBarVisible(false);
                    lv.setText(R.string.ac_load_google_ac);
                }
                else
                {
                    lv.setProgresBarVisible(true);
                    lv.setText(R.string.loading);
                }
            }

            return result;
        }

        /**
         * Inflates a layout by place type only when no view is recycled, relying on the view types
         * to hand back a matching layout, and keeps its views in a ViewHolder tag. The button and
         * text3 may be absent from a layout, hence the null checks below.
         */
        @Override protected View getViewItem(int position, View convertView, ViewGroup parent)
        {
            View result = convertView;
            final CmnAutocomplete$AcSuggestion sugg = getItem(position);
            final CmnPlaces$IPlaceDesc ipd = sugg.getPlaceDesc();

            if (result == null)
            {
                result = getInflater().inflate(ipd.getPlaceId().getPlaceType() == CmnPlaces$PlaceType.GROUP_POI ? R.layout.ac2_item_group_poi : R.layout.ac2_item_custom_place, parent, false);
                ViewHolder holder = new ViewHolder(
                        (TextView) result.findViewById(R.id.text1),
                        (TextView) result.findViewById(R.id.text2),
                        (TextView) result.findViewById(R.id.text3),
                        (ImageButton) result.findViewById(R.id.button));

                result.setTag(holder);

                if (holder.getButton() != null)
                {
                    holder.getButton().setOnClickListener(onBtnClickListener);
                    // Not focusable, so the row itself still receives list item clicks.
                    holder.getButton().setFocusable(false);
                }
            }

            ViewHolder holder = (ViewHolder) result.getTag();
            // Rows with vehicles show a POI description in text2, with the name and description
            // either joined on text1 or split into text3; other rows put the description in text2,
            // styled by the place.
            if (ipd.getPoiVehicles().size() > 0)
            {
                holder.getText2().setText(CustomHtml.fromPoiDesc(getContext(), ipd, false, false));

                if (showDescAfterName)
                {
                    holder.getText1().setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), sugg.getFormattedName() + CustomHtml.getPrimTripNameStyleSimpleTag(
                            "," + CustomHtml.getHardSpaces2(2) + sugg.getFormattedDesc(), 0), null, styleDescAfterName));
                    if (holder.getText3() != null)
                        holder.getText3().setText("");
                }
                else
                {
                    holder.getText1().setText(sugg.getFormattedName());
                    if (holder.getText3() != null)
                        holder.getText3().setText(sugg.getFormattedDesc());
                }
            }
            else
            {
                holder.getText1().setText(sugg.getFormattedName());
                holder.getText2().setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), CustomHtml.getPrimTripNameStyleTag("", 0, false, "") + " " + sugg.getFormattedDesc(), null, ipd.getTns(gct)));

                if (holder.getText3() != null)
                    holder.getText3().setText("");
            }

            if (holder.getButton() != null)
            {
                final Resources res = holder.getButton().getResources();

                // Unsaved candidates get a save button and saved user places a remove button. The
                // row position in the tag lets onBtnClickListener find the suggestion, and the
                // icons are created on first use and cached in the adapter.
                if (ipd instanceof CustomPlaces$IUserPlaceCandidate && !gct.getPlacesDb().containsUserPlace((CustomPlaces$IUserPlaceCandidate) ipd))
                {
                    holder.getButton().setTag(Integer.valueOf(position));
                    holder.getButton().setVisibility(View.VISIBLE);

                    if (icSave == null)
                        icSave = BitmapUtils.getColoredDrawable(res.getDrawable(R.drawable.ic_save_white), res.getColor(R.color.ic_color_light));
                    holder.getButton().setImageDrawable(icSave);
                }
                else if (ipd instanceof CustomPlaces$IUserPlace && gct.getPlacesDb().containsUserPlace(((CustomPlaces$IUserPlace) ipd).getOrigPlace()))
                {
                    holder.getButton().setTag(Integer.valueOf(position));
                    holder.getButton().setVisibility(View.VISIBLE);

                    if (icClear == null)
                        icClear = BitmapUtils.getColoredDrawable(res.getDrawable(R.drawable.ic_clear_white), res.getColor(R.color.ic_color_light));
                    holder.getButton().setImageDrawable(icClear);
                }
                else
                {
                    holder.getButton().setVisibility(View.GONE);
                }
            }

            // Picks a card background by position. With four rows, position 0 gets the top card, 1
            // and 2 centre cards and 3 the bottom card; a single row gets a full card.
            if (isListWithSingleCard)
            {
                result.setBackgroundResource(getCount() == 1 ? R.drawable.btn_card_normal :
                        (position == 0 ? R.drawable.btn_card_top_normal :
                                (position + 1 == getCount()? R.drawable.btn_card_bottom_wt_divider_normal :
                                        R.drawable.btn_card_center_wt_divider_normal)));
            }

            return result;
        }

        /**
         * Called by the paging base class for the next page. With more local results it queries
         * the page after the last one received, for the current text: at once when fully visible,
         * otherwise deferred, keeping only the first deferred request. When local results are
         * exhausted it tries Google, and it returns true when a request was started or queued.
         */
        @Override protected boolean onLoadMoreItems(int pageInd)
        {
            if (result != null)
            {
                if (result.getMoreResults())
                {
                    gct.getAnalytics().sendEvent("Autocomplete", "OnLoad:MoreAutocompletePlaces", "", editText.getText().length());
                    // load more items
                    CmnAutocomplete$AcGetSuggestionsParam param = gct.getFactory().createAcGetSuggestionsParam(acAlgId, result.getParam().getText(), currentLocPoint, Ac2Fragment.this.param.getPriorityForNearbyPois(), false, ttIdentsWithPriority, -1, result.getParam().getPageInd() + 1);

                    if (isFullyVisible())
                    {
                        pendingNextPageParam = null;
                        taskHandler.cancelTask(TASK_GET_SUGGESTIONS);
                        taskHandler.executeTask(TASK_GET_SUGGESTIONS, param, null, true);
                    }
                    else if (pendingNextPageParam == null)
                    {
                        pendingNextPageParam = param;
                    }
                    return true;
                }
                else
                {
                    return executeGooglePlaceAutocompleteIfCan();
                }
            }
            else
            {
                return false;
            }
        }

        private Drawable icSave, icClear;

        private final CmnAutocomplete$AcSuggestion dumbSugg = new CmnAutocomplete$AcSuggestion(CustomPlaces$CurrentLoc.singleton(), "", ""); // placeholder returned for the "load Google places" item

        /**
         * Reads the row position from the tag set in getViewItem and applies the same two tests as
         * the button display: either save the place through the naming dialog, or remove the saved
         * original place.
         */
        private final View.OnClickListener onBtnClickListener = new View.OnClickListener() { @Override public void onClick(View v)
        {
            final int position = (Integer) v.getTag();
            final CmnAutocomplete$AcSuggestion sugg = getItem(position);
            final CmnPlaces$IPlaceDesc ipd = sugg.getPlaceDesc();
            if (ipd instanceof CustomPlaces$IUserPlaceCandidate && !gct.getPlacesDb().containsUserPlace((CustomPlaces$IUserPlaceCandidate) ipd))
            {
                onTryNameUserPlaceCandidateDialog((CustomPlaces$IUserPlaceCandidate) ipd);
            }
            else if (ipd instanceof CustomPlaces$IUserPlace && gct.getPlacesDb().containsUserPlace(((CustomPlaces$IUserPlace) ipd).getOrigPlace()))
            {
                final CustomPlaces$IUserPlace up = (CustomPlaces$IUserPlace) ipd;
                gct.getAnalytics().sendEvent("Autocomplete", "OnTap:Delete", ipd.getPlaceId().getGoogleAnalyticsId(), editText.getText().length());
                gct.getPlacesDb().removeUserPlace(up.getOrigPlace());
            }
        }};

        private class ViewHolder
        {
            private final TextView text1;
            private final TextView text2;
            private final TextView text3;
            private final ImageButton button;

            public ViewHolder(TextView text1, TextView text2, TextView text3, ImageButton button)
            {
                this.text1 = text1;
                this.text2 = text2;
                this.text3 = text3;
                this.button = button;
            }

            public TextView getText1() { return text1; }
            public TextView getText2() { return text2; }
            public TextView getText3() { return text3; }
            public ImageButton getButton() { return button; }
        }
    }

    /**
     * Fragment arguments; save writes the fields in the order the stream constructor reads them,
     * with the opposite place id and data as optional named parcelables.
     */
    public static class AcFragmentParam extends ApiBase$ApiParcelable
    {
        public static final ApiBase$ApiCreator<AcFragmentParam> CREATOR = new ApiBase$ApiCreator<AcFragmentParam>()
        {
            @Override public AcFragmentParam create(ApiDataIO$ApiDataInput in) { return new AcFragmentParam(in); }
            @Override public AcFragmentParam[] newArray(int size) { return new AcFragmentParam[size]; }
        };

        /**
         * Passed to createAcAlgId together with the selected group.
         */
        private final CmnPlaces$IPlaceId optOppositePlaceId;
        private final String hint;
        private final boolean priorityForNearbyPois;
        private final boolean forceShowTopBarImmediately;
        private final boolean hideSelectOnMapMenuItem;
        /**
         * Only passed on, to the target callbacks and to onAcFragmentItemSelected.
         */
        private final ApiBase$IApiParcelable data;


        public AcFragmentParam(CmnPlaces$IPlaceId optOppositePlaceId, String hint, boolean priorityForNearbyPois, boolean forceShowTopBarImmediately, boolean hideSelectOnMapMenuItem, ApiBase$IApiParcelable data)
        {
            this.optOppositePlaceId = optOppositePlaceId;
            this.hint = hint;
            this.priorityForNearbyPois = priorityForNearbyPois;
            this.forceShowTopBarImmediately = forceShowTopBarImmediately;
            this.hideSelectOnMapMenuItem = hideSelectOnMapMenuItem;
            this.data = data;
        }

        public AcFragmentParam(ApiDataIO$ApiDataInput in)
        {
            this.optOppositePlaceId = (CmnPlaces$IPlaceId) in.readOptParcelableWithName();
            this.hint = in.readString();
            this.priorityForNearbyPois = in.readBoolean();
            this.forceShowTopBarImmediately = in.readBoolean();
            this.hideSelectOnMapMenuItem = in.readBoolean();
            this.data = in.readOptParcelableWithName();
        }

        @Override public void save(ApiDataIO$ApiDataOutput out, int flags)
        {
            out.writeOptWithName(optOppositePlaceId, flags);
            out.write(hint);
            out.write(priorityForNearbyPois);
            out.write(forceShowTopBarImmediately);
            out.write(hideSelectOnMapMenuItem);
            out.writeOptWithName(data, flags);
        }

        public CmnPlaces$IPlaceId getOptOppositePlaceId() { return optOppositePlaceId; }
        public String getHint() { return hint; }
        public boolean getPriorityForNearbyPois() { return priorityForNearbyPois; }
        public boolean getForceShowTopBarImmediately() { return forceShowTopBarImmediately; }
        public boolean getHideSelectOnMapMenuItem() { return hideSelectOnMapMenuItem; }
        public ApiBase$IApiParcelable getData() { return data; }
    }
}
