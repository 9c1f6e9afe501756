/*
 * Android resource ids for the shared string resources, each resolved to localised text at run
 * time. Callers refer to them by field name, so renaming a string resource renames its field here
 * and breaks any code using the old name. The groups cover delay and real-time status messages,
 * download and update notifications, unit abbreviations, relative day words and autocomplete
 * labels.
 */
package com.bellenor.tt.cg.an.app.cmn;

public final class R$string {
    public static final int ac_google_ac_item_suffix = 2131689519;
    public static final int custom_place_can_turn_off_getting_exact_directions = 2131689578;
    public static final int custom_place_can_turn_off_getting_exact_distances = 2131689579;
    public static final int custom_place_couldnt_get_exact_directions = 2131689580;
    public static final int custom_place_couldnt_get_exact_distances = 2131689581;
    /**
     * The delay_ ids and the rt_ ids further down are two separate sets of loading,
     * connection-error and unknown-error texts, so each feature can word its states independently.
     */
    public static final int delay = 2131689584;
    public static final int delay_err_connection_error = 2131689585;
    public static final int delay_err_licese_not_valid = 2131689586;
    public static final int delay_err_unknown_eror = 2131689587;
    public static final int delay_info_from_station = 2131689588;
    public static final int delay_loading = 2131689589;
    public static final int delay_old_suffix = 2131689590;
    public static final int delay_on_time = 2131689591;
    public static final int delay_real_arr = 2131689592;
    public static final int delay_real_dep = 2131689593;
    public static final int delayed_by = 2131689594;
    public static final int download_service_label = 2131689602;
    public static final int download_service_notif_ticker = 2131689603;
    public static final int download_service_notif_title = 2131689604;
    public static final int err_delay_not_found = 2131689612;
    public static final int err_server_error = 2131689635;
    public static final int err_unknown_error = 2131689641;
    public static final int fd_detail_user_place_was_deleted = 2131689663;
    /**
     * Abbreviations for both metric and imperial distances are present, so the text shown can
     * follow either unit system.
     */
    public static final int ft_abbrev = 2131689733;
    public static final int hour_abbrev = 2131689744;
    public static final int in_less_than_minute = 2131689746;
    public static final int in_time = 2131689747;
    public static final int km_abbrev = 2131689755;
    public static final int megabyte_abbrev = 2131689765;
    public static final int meter_abbrev = 2131689766;
    public static final int mi_abbrev = 2131689767;
    public static final int minute_abbrev = 2131689769;
    public static final int my_location = 2131689772;
    public static final int notif_update_avail_subtitle = 2131689790;
    public static final int notif_update_avail_ticker = 2131689791;
    public static final int notif_update_avail_title = 2131689792;
    public static final int now = 2131689793;
    public static final int online_info_def_link = 2131689795;
    public static final int online_info_def_title = 2131689796;
    /**
     * Real-time texts mirror the delay set but add a no-departures message and a prefix for stale
     * information.
     */
    public static final int rt_err_connection_error = 2131689842;
    public static final int rt_err_server_cant_get_predictions_for_supplied_params = 2131689843;
    public static final int rt_label = 2131689844;
    public static final int rt_loading = 2131689845;
    public static final int rt_no_realtime_departures = 2131689846;
    public static final int rt_old_info_prefix = 2131689847;
    public static final int second_abbrev = 2131689851;
    public static final int today = 2131689882;
    public static final int tomorrow = 2131689883;
    public static final int transfer = 2131689885;
    public static final int transfers_cca = 2131689887;
    public static final int yesterday = 2131689933;
}
