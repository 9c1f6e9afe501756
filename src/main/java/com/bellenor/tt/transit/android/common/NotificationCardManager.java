/*
 * Chooses at most one card to show, from the license state, pending updates, the launch count and
 * a notification sent by the server. The server notification's priority decides which of the app's
 * own cards it outranks. Each card object is created lazily and reused; the server card is rebuilt
 * when the server data changes. Card buttons write back to the license, update and usage stores,
 * which changes what later calls return.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.RateMailDialogActivity;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.view.NotificationPopup;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase$CgwsCvNotification;

public class NotificationCardManager {
	
	private final GlobalContext gct;
	private final Context context;
	/**
	 * Lazily created card objects, one per kind, reused on later calls while the manager lives.
	 */
	private NotificationPopup.INotification licenseExpiredNotification;
	private NotificationPopup.INotification licenseAboutToExpireNotification;
	private NotificationPopup.INotification updatesNotification;
	private NotificationPopup.INotification rateNotification;
	private NotificationPopup.INotification serverNotification;
	/**
	 * Server notification that serverNotification was built from; compared to decide whether a
	 * rebuild is needed.
	 */
	private CgwsCheckVersionsBase$CgwsCvNotification serverNotificationData;

	public NotificationCardManager(GlobalContext gct) {
		this.gct = gct;
		this.context = gct.getAndroidContext();
	}
	
	/**
	 * Returns null when no card qualifies. Checks run in a fixed order: license expired, license
	 * about to expire, updates, rate, then the server card.
	 */
	public synchronized NotificationPopup.INotification createNotificationIfAny() {
		// license notif types: 0 = none, 1 = about to expire, 2 = expired
		int lastLicenseNotifType = context.getResources().getBoolean(R.bool.show_notification_when_license_expire) ? gct.getLicenseDb().getLastNotifType() : 0;
		
		boolean updateAvail = gct.getUpdateDb().getAnyUpdateOldEnoughForCardNotif();
		
		int launchsCount = gct.getUsageDb().getTotalUseCount();
		boolean wasRateClicked = gct.getUsageDb().getRateAppNotifClicked();
		// The rate card is shown at the 10th launch and then every 30 launches: at 40, (40 - 10) %
		// 30 is 0 so it shows; at 25 it does not. Clicking either of its buttons stops it for
		// good.
		boolean showRateCard = !wasRateClicked && (launchsCount == 10 || (launchsCount > 10 && ((launchsCount-10)%30) == 0));
		
		CgwsCheckVersionsBase$CgwsCvNotification serverNotif = gct.getLicenseDb().getNotificationIfAny();
		// Without a server notification the priority is the smallest int, so every threshold below
		// passes.
		int priority = serverNotif != null ? serverNotif.getPriority() : Integer.MIN_VALUE;
		
		// A server card with priority at or above a threshold hides the cards in that tier and
		// every later tier. Example: priority 2500 still lets the license cards show but beats the
		// update and rate cards.
		if (lastLicenseNotifType == 2 && priority < 3000) return createLicenseExpiredNotification();
		else if (lastLicenseNotifType == 1 && priority < 3000) return createLicenseAboutToExpireNotification();
		else if (updateAvail && priority < 2000) return createUpdatesNotification();
		else if (showRateCard && priority < 1000) return createRateNotification();
		else if (serverNotif != null) return createServerNotification(serverNotif);
		else return null;
	}

	private NotificationPopup.INotification createLicenseExpiredNotification() {
		if (licenseExpiredNotification == null) {
			licenseExpiredNotification = new NotificationPopup.INotification() {
				// Closing records the click in the license store, which may stop later calls from
				// returning this card.
				@Override public void onBtnCloseClick(NotificationPopup notification) { gct.getLicenseDb().setLastNotifClicked(); }
				@Override
				public void onBtnActionClick(FragmentActivity a,
						NotificationPopup notification) {
					notification.getContext().startActivity(gct.createIntentTtManagerActivity(1));
				}
				@Override public String getGoogleAnalyticsLabel() { return "LicenseExpired"; }
				@Override public CharSequence getText() { return context.getText(R.string.notif_license_expired_card); }
				@Override public int getCardColorFilter() { return context.getResources().getColor(R.color.bg_card_negative); }
				@Override public int getCloseBtnColorFilter() { return context.getResources().getColor(R.color.fg_card_filter_negative); }
				@Override public boolean getShowCloseBtn() { return true; }
			};
		}
		return licenseExpiredNotification; 
	}
	
	private NotificationPopup.INotification createLicenseAboutToExpireNotification() {
		if (licenseAboutToExpireNotification == null) {
			licenseAboutToExpireNotification = new NotificationPopup.INotification() {
				@Override public void onBtnCloseClick(NotificationPopup notification) { gct.getLicenseDb().setLastNotifClicked(); }
				@Override
				public void onBtnActionClick(FragmentActivity a,
						NotificationPopup notification) {
					notification.getContext().startActivity(gct.createIntentTtManagerActivity(1));
				}
				@Override public String getGoogleAnalyticsLabel() { return "LicenseAboutToExpire"; }
				@Override public CharSequence getText() { return context.getText(R.string.notif_license_about_to_expire_card); }
				@Override public int getCardColorFilter() { return context.getResources().getColor(R.color.bg_card_neutral); }
				@Override public int getCloseBtnColorFilter() { return context.getResources().getColor(R.color.fg_card_filter_neutral); }
				@Override public boolean getShowCloseBtn() { return true; }
			};
		}
		return licenseAboutToExpireNotification; 
	}	
	
	private NotificationPopup.INotification createUpdatesNotification() {
		if (updatesNotification == null) {
			updatesNotification = new NotificationPopup.INotification() {
				// Closing marks update notifications as clicked in the update store.
				@Override public void onBtnCloseClick(NotificationPopup notification) { gct.getUpdateDb().setUpdatesNotifClicked(); }
				@Override public String getGoogleAnalyticsLabel() { return "TtUpdates"; }
				@Override public CharSequence getText() { return context.getText(R.string.notif_update_avail_card); }
				@Override
				public void onBtnActionClick(FragmentActivity a,
						NotificationPopup notification) {
					notification.getContext().startActivity(gct.createIntentTtManagerActivity(2));
				}
				@Override public int getCardColorFilter() { return context.getResources().getColor(R.color.bg_card_neutral); }
				@Override public int getCloseBtnColorFilter() { return context.getResources().getColor(R.color.fg_card_filter_neutral); }
				@Override public boolean getShowCloseBtn() { return true; }
			};
		}
		return updatesNotification;
	}
	
	private NotificationPopup.INotification createRateNotification() {
		if (rateNotification == null) {
			rateNotification = new NotificationPopup.INotification() {
				// Close and action both set the rate-clicked flag, so wasRateClicked turns true
				// and the card is not chosen again.
				@Override public void onBtnCloseClick(NotificationPopup notification) { gct.getUsageDb().setRateAppNotifClicked(true, false); }
				@Override public String getGoogleAnalyticsLabel() { return "Rate"; }
				@Override public CharSequence getText() { 
					// Replaces the "^d^" placeholder in the card text with the app name.
					return TextUtils.replace(context.getText(R.string.notif_rate_app_card),
							new String[] {"^d^"}, new CharSequence[] { context.getString(R.string.app_name) }); 
				}
				@Override
				public void onBtnActionClick(FragmentActivity a,
						NotificationPopup notification) {
					gct.getUsageDb().setRateAppNotifClicked(true, true);
					notification.getContext().startActivity(RateMailDialogActivity.createIntent(notification.getContext()));
				}
				@Override public int getCardColorFilter() { return context.getResources().getColor(R.color.bg_card_positive); }
				@Override public int getCloseBtnColorFilter() { return context.getResources().getColor(R.color.fg_card_filter_positive); }
				@Override public boolean getShowCloseBtn() { return true; }
			};
		}
		// Counts each time the card is returned, including when the cached instance is reused.
		gct.getUsageDb().incRateShownCount();
		return rateNotification;
	}
	
	private NotificationPopup.INotification createServerNotification(final CgwsCheckVersionsBase$CgwsCvNotification notification) {
		// The anonymous card captures the notification parameter, so a new server notification
		// needs a new card object, not just new data.
		if (!EqualsUtils.equalsCheckNull(serverNotificationData, notification) || serverNotification == null) {
			serverNotificationData = notification;
			serverNotification = new NotificationPopup.INotification() {
				@Override public void onBtnCloseClick(NotificationPopup notif) { gct.getLicenseDb().removeNotification(notification); }
				@Override public String getGoogleAnalyticsLabel() { return "Server:" + notification.getId(); }
				@Override public CharSequence getText() { return CustomHtml.fromHtmlWithCustomSpans(context, notification.getMessage()); }
				@Override
				public void onBtnActionClick(FragmentActivity a,
						NotificationPopup notif) {
					// Removing the notification first means it is not offered again, whichever
					// action follows.
					gct.getLicenseDb().removeNotification(notification);
					if (notification.getAction().equals("tt_manager")) {
						notif.getContext().startActivity(gct.createIntentTtManagerActivity(0));
					}
					else if (notification.getAction().startsWith("url|")) {
						try {
							notif.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getAction().substring(4))));
						} catch (Exception exc) {
							Toast.makeText(context, context.getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
						}
					}
					else if (notification.getAction().equals("products")) {
						gct.handleNotifCardProductsClick(a);
					}
				}
				@Override public int getCardColorFilter() { return notification.getBgColor(); }
				@Override public int getCloseBtnColorFilter() { return notification.getFgColor(); }
				@Override public boolean getShowCloseBtn() { return true; }
			};
		}
		return serverNotification;
	}
	
}
