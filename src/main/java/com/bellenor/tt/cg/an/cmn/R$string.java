/*
 * Integer constants that identify error message strings, one field per error case, which other
 * code reads by field name. All twenty-six values are distinct, and the order of the fields does
 * not follow their numeric order.
 */
package com.bellenor.tt.cg.an.cmn;

/**
 * Holds only static final int constants with literal values, so Java inlines them into the code
 * that reads them at compile time; a changed value here takes effect only after that code is
 * recompiled.
 */
public final class R$string {
		public static final int err_trip_not_found = 0x7f0f00a8;
		public static final int err_timetable_not_found = 0x7f0f00a7;
		public static final int err_wrong_path = 0x7f0f00ad;
		public static final int err_vehicle_not_found = 0x7f0f00aa;
		public static final int err_unknown_error = 0x7f0f00a9;
		public static final int err_stop_not_found = 0x7f0f00a6;
		public static final int err_start_date_out_of_range = 0x7f0f00a5;
		public static final int err_no_trips_found = 0x7f0f00a0;
		public static final int err_no_timetables = 0x7f0f009f;
		public static final int err_no_stop_for_given_loc_found = 0x7f0f009e;
		public static final int err_no_stations_found = 0x7f0f009d;
		public static final int err_no_journeys_found = 0x7f0f009c;
		public static final int err_move_cg_temp_crc = 0x7f0f009a;
		public static final int err_move_cg_temp_move = 0x7f0f009b;
		public static final int err_not_supported_in_curr_data_version = 0x7f0f00a1;
		public static final int err_loading_tt = 0x7f0f0098;
		public static final int err_license_not_valid = 0x7f0f0097;
		/**
		 * The seven google-prefixed constants below take consecutive values, listed in descending
		 * order.
		 */
		public static final int err_google_zero_results = 0x7f0f0095;
		public static final int err_google_request_denied = 0x7f0f0094;
		public static final int err_google_over_query_limit = 0x7f0f0093;
		public static final int err_google_not_found = 0x7f0f0092;
		public static final int err_google_max_waypoint_exceeded = 0x7f0f0091;
		public static final int err_google_max_elements_exceeded = 0x7f0f0090;
		public static final int err_google_invalid_request = 0x7f0f008f;
		public static final int err_delay_not_found = 0x7f0f008c;
		public static final int err_auto_tts_cant_select_tts = 0x7f0f0089;
	}
