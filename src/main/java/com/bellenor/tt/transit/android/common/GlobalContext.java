/*
 * Shared application context, reached through the static get methods, that lazily creates the
 * app's databases, caches and managers and answers the auth and Google interfaces by delegating to
 * them. Static init hands the instance to the base classes and then forces SharedPrefDb into
 * existence, because getAndroidContext returns that db's context wrapper and most resource, text
 * and intent calls here go through it. Each lazy getter is synchronized, so the first caller
 * builds the object and every later caller gets the same one. The constructor registers the db
 * file names that requestGoogleBackupIfNeeded treats as backup-worthy. Subclasses supply activity
 * intents, license handling and feature checks.
 */
package com.bellenor.tt.transit.android.common;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.bellenor.liban.base.CommonClasses$Couple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.cg.an.google.WsGoogleApis$IGoogleContext;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.FjDetailActivity;
import com.bellenor.tt.transit.android.activity.TripDetailActivity;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.LicenseDb;
import com.bellenor.tt.transit.android.db.LocalDb;
import com.bellenor.tt.transit.android.db.SharedPrefDb;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.db.UsageDb;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.ws.cg.CgwsBaseAuth;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase$CgwsCvNotification;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateMidnight;

public abstract class GlobalContext extends GlobalContextBase implements CgwsBaseAuth.ICgwsAuthContext, WsGoogleApis$IGoogleContext
{
	/**
	 * Log tag for the lazy-creation messages below.
	 */
	private static final String TAG = GlobalContext.class.getSimpleName();
	
	private CommonDb commonDb;
	private MapPinCache mapPinCache;
	private UsageDb usageDb;
	private SharedPrefDb sharedPrefDb;
	private LicenseDb licenseDb;
	private SnapshotsDb snapshotsDb;
	private LocalDb localDb;
	private Analytics analytics;
	private NotificationCardManager notificationCardManager;
	
	/**
	 * Tinted icon cached by getIcon_AutoTts after its first call.
	 */
	private Drawable iconAutoTts;
	
	static void init(GlobalContext instance)
	{
		// Base registration runs first so the static get methods can return this instance before
		// anything else is created.
		GlobalContextBase.init(instance);
		
		// Created eagerly because getAndroidContext depends on SharedPrefDb.
		instance.getSharedPrefDb();
	}
	public static GlobalContext get(Context context)
	{
		// The context argument is ignored; this behaves exactly like get().
		return (GlobalContext)GlobalContextBase.get();
	}
	///////////////////////////////////////////////////////////////////////////
	public static GlobalContext get()
	{
		return (GlobalContext)GlobalContextBase.get();
	}
	
	protected GlobalContext(Context context, String trackingIdDebug, String trackingIdProduction)
	{
		super(context);
		
		// The production tracking id is used only when getAppIsInProductionMode returns true;
		// otherwise the debug id is used.
		analytics = new Analytics(this, getAppIsInProductionMode() ? trackingIdProduction : trackingIdDebug);
		
		// The resource holds the scale times 100, so a value of 150 becomes 1.5f; the cast to
		// float before dividing avoids integer division.
		ViewUtils.setBaseScale((float)context.getResources().getInteger(R.integer.base_scale_e2) / 100.0f);
		
		LocationUtils.init(context);
		
		// Only names in this list, plus ProductsDb.obj added by the base class, make
		// requestGoogleBackupIfNeeded ask for a backup.
		addDbFileNameToList("CommonDb.obj");
		addDbFileNameToList("LicenseDb.obj");
		addDbFileNameToList("SnapshotsDb.obj");
		addDbFileNameToList("UsageDb.obj");
	}
	///////////////////////////////////////////////////////////////////////////
	public synchronized NotificationCardManager getNotificationCardManager()
	{
		// Lazy creation under the object lock, so two threads calling at once cannot build two
		// managers; each getter below follows the same pattern.
		if(notificationCardManager == null)
		{
			LogUtils.d(TAG, "Before creating NotificationCardManager");
			notificationCardManager = new NotificationCardManager(this);
			LogUtils.d(TAG, "After creating NotificationCardManager");
		}
		
		return notificationCardManager;
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized CommonDb getCommonDb()
	{
		if(commonDb == null)
		{
			LogUtils.d(TAG, "Before creating CommonDb");
			commonDb = new CommonDb(this);
			LogUtils.d(TAG, "After creating CommonDb");
		}
		
		return commonDb;
	}
	///////////////////////////////////////////////////////////////////////////
	public synchronized UsageDb getUsageDb()
	{
		if(usageDb == null)
		{
			LogUtils.d(TAG, "Before creating UsageDb");
			usageDb = new UsageDb(this);
			LogUtils.d(TAG, "After creating UsageDb");
		}
		
		return usageDb;
	}
	///////////////////////////////////////////////////////////////////////////
	public synchronized SharedPrefDb getSharedPrefDb()
	{
		if(sharedPrefDb == null)
		{
			LogUtils.d(TAG, "Before creating SharedPrefDb");
			sharedPrefDb = new SharedPrefDb(this);
			LogUtils.d(TAG, "After creating SharedPrefDb");
		}
		
		return sharedPrefDb;
	}
	///////////////////////////////////////////////////////////////////////////
	public synchronized LicenseDb getLicenseDb()
	{
		if(licenseDb == null)
		{
			LogUtils.d(TAG, "Before creating LicenseDb");
			licenseDb = new LicenseDb(this);
			LogUtils.d(TAG, "After creating LicenseDb");
		}
		
		return licenseDb;
	}
	///////////////////////////////////////////////////////////////////////////
	public synchronized MapPinCache getMapPinCache()
	{
		if(mapPinCache == null)
		{
			LogUtils.d(TAG, "Before creating MapPinCache");
			// Unlike the db getters, the cache receives the wrapped Android context rather than
			// this, so calling this also creates SharedPrefDb if it does not exist yet.
			mapPinCache = new MapPinCache(getAndroidContext());
			LogUtils.d(TAG, "After creating MapPinCache");
		}
		
		return mapPinCache;
	}
	///////////////////////////////////////////////////////////////////////////
	public synchronized SnapshotsDb getSnapshotsDb()
	{
		if(snapshotsDb == null)
		{
			LogUtils.d(TAG, "Before creating SnapshotsDb");
			snapshotsDb = new SnapshotsDb(this);
			LogUtils.d(TAG, "After creating SnapshotsDb");
		}
		
		return snapshotsDb;
	}
	///////////////////////////////////////////////////////////////////////////
	public synchronized LocalDb getLocalDb()
	{
		if(localDb == null)
		{
			LogUtils.d(TAG, "Before creating LocalDb");
			localDb = new LocalDb(this);
			LogUtils.d(TAG, "After creating LocalDb");
		}
		
		return localDb;
	}
	///////////////////////////////////////////////////////////////////////////
	public Analytics getAnalytics()
	{
		// Created in the constructor, so no lazy guard or lock is needed.
		return analytics; 
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void logExceptionToCrashlytics(Exception ex)
	{
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void requestGoogleBackupIfNeeded(String dbFileNameWithoutCounter)
	{
		// The name must match a registered entry exactly, for example "CommonDb.obj"; any other
		// name does nothing.
		if(getDbFilesList().contains(dbFileNameWithoutCounter))
		{
			BackupManager mBackupManager = new BackupManager(getAndroidContext());
			// Only tells the Android backup service that data changed; the backup itself runs
			// later, when the system schedules it.
			mBackupManager.dataChanged();
		}
	}
	///////////////////////////////////////////////////////////////////////////
	public Intent createIntentFjDetailActivity(SnapshotsDb.SnapshotsStack stackIn, FjDetailActivity.FjDetailActivityParam param)
	{
		// The intent targets the wrapped context, and FjDetailActivity.setupIntent fills it from
		// the snapshots stack and the param.
		Intent intent = new Intent(getAndroidContext(), FjDetailActivity.class);
		FjDetailActivity.setupIntent(intent, stackIn, param);
		return intent;
	}
	public Intent createIntentTripDetailActivity(SnapshotsDb.SnapshotsStack stackIn, TripDetailActivity.TripDetailActivityParam param)
	{
		// Same construction as the Fj detail intent, with TripDetailActivity filling the extras.
		Intent intent = new Intent(getAndroidContext(), TripDetailActivity.class);
		TripDetailActivity.setupIntent(intent, stackIn, param);
		return intent;
	}
	
	public abstract Intent createIntentTtManagerActivity(int tabPage);
	public abstract Intent createIntentWelcomeActivity();
	
	public abstract boolean checkCanUseAppFeature(FragmentActivity context, long productPlace);
	///////////////////////////////////////////////////////////////////////////
	//ICgwsAuthContext
	///////////////////////////////////////////////////////////////////////////
	@Override
	public Context getAndroidContext()
	{
		// Returns the wrapper held by SharedPrefDb, creating that db on first use.
		return getSharedPrefDb().getAppCustomContextWrapper();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public boolean isLicenseValid(String appName)
	{
		// License checks are answered entirely by LicenseDb.
		return getLicenseDb().isValidLicense(appName);
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public ImmutableList<String> generateIdentsToLoad(Iterable<? extends List<String>> curr, Set<String> excludedIdents)
	{
		// Both ident operations are delegated to the TtsToLoad object held by CommonDb.
		return getCommonDb().getTtsToLoad().generateIdentsToLoad(curr, excludedIdents);
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void sortAndRemoveTtIdentsForVa(List<CommonClasses$Couple<String, Boolean>> identCouples, boolean onlyIfWithinTt)
	{
		getCommonDb().getTtsToLoad().sortAndRemoveTtIdentsForVa(identCouples, onlyIfWithinTt);
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public boolean isCustomPlaceGetDirDistEnabled()
	{
		// This and the polyline flag below read the same Google transfers preference, so they are
		// always switched on and off together.
		return getSharedPrefDb().getGoogleTransfersEnabled();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public boolean isCustomPlaceGetDirDistPolylineEnabled()
	{
		return getSharedPrefDb().getGoogleTransfersEnabled();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public boolean isGetDelayInfoEnabled()
	{
		// Follows the delays preference stored in SharedPrefDb.
		return getSharedPrefDb().getDelaysEnabled(); 
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized Drawable getIcon_AutoTts()
	{
		// Built once and kept; the lock ensures only one tinted drawable is created even when
		// several threads call at once.
		if(iconAutoTts == null)
		{
			Resources r = getAndroidContext().getResources();
			// Tints the white accept icon with ic_color_light.
			iconAutoTts = BitmapUtils.getColoredDrawable(r.getDrawable(R.drawable.ic_accept_white), r.getColor(R.color.ic_color_light));
		}
		return iconAutoTts;
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public CharSequence getText_AutoTts()
	{
		// The three auto-timetable texts are read from resources on every call and are not cached.
		return getAndroidContext().getText(R.string.tt_selector_auto_tts_abbrev);
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public CharSequence getText_AutoTtsSubtitle()
	{
		return getAndroidContext().getText(R.string.tt_selector_auto_tts_subtitle); 
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public CharSequence getText_NoTtSelected()
	{
		return getAndroidContext().getText(R.string.tt_selector_no_tt_selected);
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public String getInstallId()
	{
		// The install id, the licenses and the promo codes are all served from LicenseDb.
		return getLicenseDb().getInstallId();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public ImmutableMap<String, ? extends CgwsBaseAuth.ICgwsLicense> getLicenses()
	{
		return getLicenseDb().getLicenses();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public ImmutableList<String> getPromoCodes()
	{
		return getLicenseDb().getPromoCodes();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public String getGoogleApiKey()
	{
		// The Google API key is read from CommonDb.
		return getCommonDb().getGoogleApiKey();
	}
	///////////////////////////////////////////////////////////////////////////
	public abstract void setLicenseToEzrideTest(DateMidnight newLicenseDate);
	///////////////////////////////////////////////////////////////////////////
	@Override
	public int getFjUseCount()
	{
		// Usage counters and the wearable sync flag are all read from UsageDb.
		return getUsageDb().getFjUseCount();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public int getFjOnMapUseCount()
	{
		return getUsageDb().getFjOnMapUseCount();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public int getFdUseCount()
	{
		return getUsageDb().getFdUseCount();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public int getVaUseCount()
	{
		return getUsageDb().getVaUseCount();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public boolean getWearableDidSyncTts()
	{
		return getUsageDb().getWearableDidSyncTts();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public boolean getCanUpdateTtsWithoutLicense()
	{
		// Decided by a boolean resource, so its value depends on the resources the app is built
		// with rather than on any stored setting.
		return getAndroidContext().getResources().getBoolean(R.bool.can_update_tts_without_license);
	}
	///////////////////////////////////////////////////////////////////////////
	public boolean getCanShowAd()
	{
		// Always false at this level.
		return false;
	}
	///////////////////////////////////////////////////////////////////////////
	public boolean getFirstRunFinished()
	{
		// First-run state lives in LocalDb, not in the shared preferences.
		return getLocalDb().getFirstRunFinished();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public int getAutoUpdatesMode()
	{
		// The auto-update mode comes from SharedPrefDb.
		return getSharedPrefDb().getAutoUpdatesMode();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public LocPoint getCurrLocPointOrDefault()
	{
		// LocationUtils was initialised in the constructor; this passes it the wrapped context.
		return LocationUtils.getCurrLocPointOrDefault(getAndroidContext());
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public String getCgwsLastNotificationId()
	{
		// The last notification id is kept in LicenseDb alongside the licenses that setLicensesTo
		// updates.
		return getLicenseDb().getLastNotificationId();
	}
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void setLicensesTo(Map<String, DateMidnight> licensesUntil, boolean setLastNotification, List<? extends CgwsCheckVersionsBase$CgwsCvNotification> notifs)
	{
		// The whole update is passed to LicenseDb, including whether the last notification should
		// be recorded.
		getLicenseDb().setLicensesTo(licensesUntil, setLastNotification, notifs);
	}
	///////////////////////////////////////////////////////////////////////////
	public abstract boolean handleInvalidLicenseFjFjOnMap(FragmentActivity context, String productPlace);
	public abstract void handleLicenseLastNotifTypeOnCreate(FragmentActivity a, int lastType);
	public abstract void setupNavDrawerBtnGetPremium(FragmentActivity a, Button btn);
	public abstract void handleNotifCardProductsClick(FragmentActivity a);
	public abstract String getTtManagerGaScreenName();
}
