/*
 * Represents a task failure from the common timetable functions as a numeric id, a message text, a
 * cacheable flag and optional embedded text. The static factories pair each failure kind with a
 * fixed negative id and a string resource. The constructors resolve that resource through the
 * global Android context. save and the reading constructor store the four fields after the base
 * error data, in the same order. getMsg merges the embedded text into the message, and the static
 * isCacheable lets results decide whether a failure may be cached.
 */
package com.bellenor.tt.cg.an.cmn;

import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskErrors$TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;

public class CmnFuncBase$CmnError extends TaskErrors$TaskError {
   /**
    * Rebuilds instances from serialized input through the reading constructor, so the order in
    * which that constructor reads fields must match save.
    */
   public static final ApiBase$ApiCreator<CmnFuncBase$CmnError> CREATOR = new ApiBase$ApiCreator<CmnFuncBase$CmnError>() {
      public CmnFuncBase$CmnError create(ApiDataIO$ApiDataInput input) {
         return new CmnFuncBase$CmnError(input);
      }

      public CmnFuncBase$CmnError[] newArray(int size) {
         return new CmnFuncBase$CmnError[size];
      }
   };
   /**
    * Negative code set by the factories and reused by getGoogleAnalyticsId; for example,
    * createNoJourneysFound stores -1001.
    */
   private final int id;
   private final String msg;
   private final boolean cacheable;
   /**
    * Extra detail merged by getMsg; the four-argument constructor sets it to the empty string,
    * which getMsg treats as absent.
    */
   private final String optEmbeddText;

   public static CmnFuncBase$CmnError createNoJourneysFound(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1001, R$string.err_no_journeys_found, true);
   }

   public static CmnFuncBase$CmnError createStartDateOutOfRange(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1002, R$string.err_start_date_out_of_range, true);
   }

   public static CmnFuncBase$CmnError createWrongPath(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1003, R$string.err_wrong_path, true);
   }

   public static CmnFuncBase$CmnError createNoStopForGivenLocFound(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1007, R$string.err_no_stop_for_given_loc_found, true);
   }

   /**
    * getMsg places the caller's text into the message, either replacing the placeholder or
    * appending it on a new line.
    */
   public static CmnFuncBase$CmnError createTimetableNotFound(TaskErrors$TaskErrorDebugInfo info, String embeddText) {
      return new CmnFuncBase$CmnError(info, -1008, R$string.err_timetable_not_found, true, embeddText);
   }

   public static CmnFuncBase$CmnError createNoTimetables(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1009, R$string.err_no_timetables, true);
   }

   /**
    * Loading failures are created with the cacheable flag false, like the move, license and delay
    * errors below, so isCacheable returns false for them.
    */
   public static CmnFuncBase$CmnError createErrorLoadingTt(TaskErrors$TaskErrorDebugInfo info, String embeddText) {
      return new CmnFuncBase$CmnError(info, -1010, R$string.err_loading_tt, false, embeddText);
   }

   public static CmnFuncBase$CmnError createTripNotFound(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1011, R$string.err_trip_not_found, true);
   }

   public static CmnFuncBase$CmnError createStopNotFound(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1012, R$string.err_stop_not_found, true);
   }

   public static CmnFuncBase$CmnError createNoTripsFound(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1013, R$string.err_no_trips_found, true);
   }

   public static CmnFuncBase$CmnError createVehicleNotFound(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1014, R$string.err_vehicle_not_found, true);
   }

   public static CmnFuncBase$CmnError createNotSupportedInCurrDataVersion(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1015, R$string.err_not_supported_in_curr_data_version, true);
   }

   public static CmnFuncBase$CmnError createNoStationsFound(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1016, R$string.err_no_stations_found, true);
   }

   public static CmnFuncBase$CmnError createMoveCgTempErrMove(TaskErrors$TaskErrorDebugInfo info, String embeddText) {
      return new CmnFuncBase$CmnError(info, -1018, R$string.err_move_cg_temp_move, false, embeddText);
   }

   public static CmnFuncBase$CmnError createMoveCgTempErrCrc(TaskErrors$TaskErrorDebugInfo info, String embeddText) {
      return new CmnFuncBase$CmnError(info, -1019, R$string.err_move_cg_temp_crc, false, embeddText);
   }

   public static CmnFuncBase$CmnError createAutoTtsCantSelectTts(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1020, R$string.err_auto_tts_cant_select_tts, true);
   }

   public static CmnFuncBase$CmnError createLicenseNotValid(TaskErrors$TaskErrorDebugInfo info, String embeddText) {
      return new CmnFuncBase$CmnError(info, -1021, R$string.err_license_not_valid, false, embeddText);
   }

   public static CmnFuncBase$CmnError createDelayNotFound(TaskErrors$TaskErrorDebugInfo info) {
      return new CmnFuncBase$CmnError(info, -1022, R$string.err_delay_not_found, false);
   }

   public CmnFuncBase$CmnError(TaskErrors$TaskErrorDebugInfo info, int id, int msgRid, boolean cacheable) {
      this(info, id, msgRid, cacheable, "");
   }

   public CmnFuncBase$CmnError(TaskErrors$TaskErrorDebugInfo info, int id, int msgRid, boolean cacheable, String optEmbeddText) {
      // The message text is looked up here at construction rather than when shown, so the global
      // context must be available before any error built from a resource id is created.
      this(info, id, GlobalContextLib.get().getAndroidContext().getString(msgRid), cacheable, optEmbeddText);
   }

   public CmnFuncBase$CmnError(TaskErrors$TaskErrorDebugInfo info, int id, String msg, boolean cacheable, String optEmbeddText) {
      super(info);
      this.id = id;
      this.msg = msg;
      this.cacheable = cacheable;
      this.optEmbeddText = optEmbeddText;
   }

   public CmnFuncBase$CmnError(ApiDataIO$ApiDataInput input) {
      // Reads the base error data first, mirroring save, before reading this class's own fields.
      super(input);
      this.id = input.readInt();
      // older data versions did not store the message text
      this.msg = input.getDataAppVersionCode() < 55 ? GlobalContextLib.get().getAndroidContext().getString(R$string.err_unknown_error) : input.readString();
      this.cacheable = input.readBoolean();
      this.optEmbeddText = input.readString();
   }

   /**
    * Writes after the base data in the order id, message, flag, embedded text, which the reading
    * constructor expects; changing the order breaks reading of stored errors.
    */
   public void save(ApiDataIO$ApiDataOutput output, int flags) {
      super.save(output, flags);
      output.write(this.id);
      output.write(this.msg);
      output.write(this.cacheable);
      output.write(this.optEmbeddText);
   }

   public int getId() {
      return this.id;
   }

   public boolean isCacheable() {
      return this.cacheable;
   }

   /**
    * The context argument is not used. With embedded text "X" and message "A ^d^ B" this returns
    * "A X B", and every occurrence of the placeholder is replaced. With no placeholder the result
    * is the message, a newline, then "X". With null or empty embedded text the message is returned
    * unchanged.
    */
   public String getMsg(TaskInterfaces$ITaskContext context) {
      if (!TextUtils.isEmpty(this.optEmbeddText)) {
         if (this.msg.indexOf("^d^") >= 0) {
            return this.msg.replace("^d^", this.optEmbeddText);
         } else {
            return this.msg + "\n" + this.optEmbeddText;
         }
      } else {
         return this.msg;
      }
   }

   /**
    * For id -1008 this yields "CmnError:-1008".
    */
   public String getGoogleAnalyticsId() {
      return "CmnError:" + this.id;
   }

   public static boolean isCmnError(TaskErrors$ITaskError error) {
      return error instanceof CmnFuncBase$CmnError;
   }

   /**
    * Successful outcomes count as cacheable. A failure counts only if it is a CmnError created
    * with the flag set, so failures of any other error type are never cached.
    */
   public static boolean isCacheable(TaskErrors$ITaskError error) {
      return error.isOk() || isCmnError(error) && ((CmnFuncBase$CmnError) error).isCacheable();
   }
}
