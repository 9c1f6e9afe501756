/*
 * Shows the app's preference screen inside a layout with a toolbar, hides the preferences that
 * boolean resources switch off, and reports each preference change to analytics. The base context
 * is wrapped with the stored locale before creation, so the screen's strings follow the chosen
 * language. The change listener is registered in onResume and removed in onPause, so changes are
 * only seen while the screen is in the foreground. Each change is posted to a main-thread handler
 * and matched by key against the SharedPrefDb key fields; a language change rebuilds the activity,
 * and an auto-updates change refreshes that preference's summary.
 */
package com.bellenor.tt.transit.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SharedPrefDb;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
   
   /**
    * Bound to the main looper, so change handling posted here runs on the UI thread after the
    * listener callback has returned.
    */
   private Handler handler = new Handler(Looper.getMainLooper());
   private GlobalContext gct;
   private ListPreference language;
   private ListPreference autoUpdates;

   public static Intent createIntent(Context context) {
      return new Intent(context, SettingsActivity.class);
   }
   
   @Override
   protected void attachBaseContext(Context base) {
      // Runs before onCreate, so gct is not yet set; the app-wide GlobalContext is used to wrap
      // the context with the saved locale.
      super.attachBaseContext(GlobalContext.get().getSharedPrefDb().createContextWrpWithLocale(base));
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      gct = GlobalContext.get(this);
      
      // Inflated without a parent because baseView becomes the root through setContentView; the
      // settings layout is then inflated into its content frame.
      @SuppressLint("InflateParams") View baseView = getLayoutInflater().inflate(R.layout.base_activity_with_action_bar, null);
      ViewGroup contentFrame = (ViewGroup) baseView.findViewById(R.id.base_activity_content_frame);
      
      getLayoutInflater().inflate(R.layout.settings_activity, contentFrame);
      
      setContentView(baseView);
      Toolbar actionBar = (Toolbar) baseView.findViewById(R.id.action_bar);
      int actionBarTextColor = getResources().getColor(R.color.action_bar_primary);
      // The title is wrapped in a font color tag, and the back icon is tinted with the same
      // action_bar_primary color.
      actionBar.setTitle(CustomHtml.fromHtmlWithCustomSpans(this, CustomHtml.getFontColorTag(getString(R.string.pref_activity_label), actionBarTextColor)));
      actionBar.setNavigationIcon(BitmapUtils.getColoredDrawable(this, R.drawable.ic_back_white, actionBarTextColor ));
      actionBar.setNavigationOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });
      
      addPreferencesFromResource(R.xml.preferences);
      
      // These lookups only succeed after addPreferencesFromResource has loaded the preference
      // tree.
      language = (ListPreference)findPreference(getString(R.string.pref_language_key));
      autoUpdates = (ListPreference)findPreference(getString(R.string.pref_auto_updates_key));
      
      language.setSummary(gct.getSharedPrefDb().getLanguageText());
      autoUpdates.setSummary(gct.getSharedPrefDb().getAutoUpdatesText());
      
      // The preferences are removed after their summaries are set; the language field still holds
      // its reference even when hidden.
      if (!getResources().getBoolean(R.bool.pref_language_visible)) getPreferenceScreen().removePreference(language);
      if (!getResources().getBoolean(R.bool.pref_delays_visible)) getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_delays_key)));
      if (!getResources().getBoolean(R.bool.pref_crws_visible)) getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_crws_key)));
      if (!getResources().getBoolean(R.bool.pref_map_in_landscape_enabled)) getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_map_in_landscape_key)));
   }
   
   @Override
   public void onStart() {
      super.onStart();
      gct.getAnalytics().sendScreenNameIfAny("Settings");
   }

   @SuppressWarnings("deprecation")
   @Override
   public void onResume(){
      super.onResume();
      // Paired with the unregister call in onPause so the listener never stays attached after the
      // screen leaves the foreground.
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
   }

   @SuppressWarnings("deprecation")
   @Override
   public void onPause(){
      super.onPause();
      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
   }
   
   @Override
   public void onStop() {
      super.onStop();
   }
   
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
      // The key is final so the posted Runnable can read it; the work happens on the next pass of
      // the main looper.
      handler.post(new Runnable() { public void run() {
         SharedPrefDb sharedPrefDb = gct.getSharedPrefDb();
         if (key.equals(sharedPrefDb.keyLanguage)) {
            // The event value is 0 when the default language is in use and 1 otherwise, and its
            // label is the current language abbreviation.
            gct.getAnalytics().sendEvent("Settings", "OnChangeSetting:ListLanguage", gct.getAppCurrentLangAbbrev(), sharedPrefDb.getLanguageIsDefault() ? 0L : 1L);
            // recreate is used from API 11; on older devices the screen is finished and started
            // again through createIntent.
            if (Build.VERSION.SDK_INT >= 11) {
               recreate();
            } else {
               finish();
               startActivity(SettingsActivity.createIntent(SettingsActivity.this));
            }
         } else if (key.equals(sharedPrefDb.keyAutoUpdates)) {
            String act;
            // Modes 0, 1 and 2 map to fixed labels; any other mode logs an error and is sent as
            // "Unknown:" plus its number, e.g. mode 5 gives "Unknown:5".
            switch (sharedPrefDb.getAutoUpdatesMode()) {
               case 0: act = "Off"; break;
               case 1: act = "Notifications"; break;
               case 2: act = "OnWifi"; break;
               default: {
                  LogUtils.e(SettingsActivity.class.getSimpleName(), "Unknown auto updates mode for GA: " + sharedPrefDb.getAutoUpdatesMode());
                  act = "Unknown:" + sharedPrefDb.getAutoUpdatesMode();
               } break;
            }
            gct.getAnalytics().sendEvent("Settings", "OnChangeSetting:ListAutoUpdates", act, 0L);
            // Only this summary is refreshed here, because a language change rebuilds the whole
            // screen instead.
            autoUpdates.setSummary(sharedPrefDb.getAutoUpdatesText());
         } else {
            String checkBoxName;
            boolean checked;
            
            // Each checkbox key maps to a fixed event name and its current boolean, which is sent
            // as 1 when checked and 0 when not.
            if (key.equals(sharedPrefDb.keyGoogleAc)) {
               checkBoxName = "GoogleAc";
               checked = sharedPrefDb.getGoogleAcEnabled();
            } else if (key.equals(sharedPrefDb.keyDelays)) {
               checkBoxName = "Delays";
               checked = sharedPrefDb.getDelaysEnabled();
            } else if (key.equals(sharedPrefDb.keyCrws)) {
               checkBoxName = "Crws";
               checked = sharedPrefDb.getCrwsEnabled();
            } else if (key.equals(sharedPrefDb.keyGoogleTransfers)) {
               checkBoxName = "GoogleTransfers";
               checked = sharedPrefDb.getGoogleTransfersEnabled();
            } else if (key.equals(sharedPrefDb.keyMapInHeader)) {
               checkBoxName = "MapInHeader";
               checked = sharedPrefDb.getMapInHeader();
            } else if (key.equals(sharedPrefDb.keyMapInLandscape)) {
                checkBoxName = "MapInLandscape";
                checked = sharedPrefDb.getMapInLandscape();
            } else if (key.equals(sharedPrefDb.keyLoggingEnabled)) {
               checkBoxName = "Logging";
               checked = sharedPrefDb.getLoggingEnabled();
            } else {
               // Leaves the name empty so that the length check below skips sending an event for a
               // key that is not listed.
               LogUtils.e(SettingsActivity.class.getSimpleName(), "Unknown setting for GA: " + key);
               checkBoxName = "";
               checked = false;
            }
            
            if (checkBoxName.length() > 0) {
               gct.getAnalytics().sendEvent("Settings", "OnChangeSetting:CheckBox", checkBoxName, checked ? 1L : 0L);
            }
         }
      }});
   }
}
