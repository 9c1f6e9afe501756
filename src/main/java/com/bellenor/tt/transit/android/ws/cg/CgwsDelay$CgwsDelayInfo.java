/*
 * Holds the outcome of one delay lookup for a trip. The outcome is a parsed delay value with
 * scheduled and real times, a loading placeholder, or an error, told apart by the bits in flags.
 * Instances come from one JSON response entry, from a parcel stream, or from the static factories
 * and the private clone, and they never change after construction apart from the cached loading
 * copy. timeStamp is on the elapsed-realtime clock and, together with maxAge in milliseconds,
 * tells callers how long the info stays valid. The text and colour getters turn the state into
 * localized, optionally HTML-coloured strings for display.
 */
package com.bellenor.tt.transit.android.ws.cg;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.Exceptions$NotImplementedException;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.tt.cg.an.app.cmn.R$color;
import com.bellenor.tt.cg.an.app.cmn.R$string;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnConstants;
import com.bellenor.tt.cg.an.cpp.CppUtils$CppDateTimeUtils;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsDelay$CgwsDelayInfo extends ApiBase$ApiParcelable implements CmnOnlineInfo$IDelayInfo {

	/**
	 * Bits of flags. FLAG_HAS_VALUE alone decides whether the value fields exist, both in the
	 * getters and in the parcel layout written by save.
	 */
	private static int FLAG_HAS_VALUE = 0x01;
	private static int FLAG_LOADING = 0x02;
	private static int FLAG_DELAYED = 0x04;
	private static int FLAG_OLD = 0x08;
	
	/**
	 * An error is the absence of every bit, so isError compares the whole flags value to zero
	 * instead of testing one bit.
	 */
	private static int FLAGS_ERROR = 0x00;
	
	private final CgwsDelay$CgwsDelaySpec delaySpec;
	
	/**
	 * Milliseconds on SystemClock.elapsedRealtime, so wall-clock changes do not affect it;
	 * dateTime holds the same moment in wall-clock time for the old-data suffix.
	 */
	private final long timeStamp;
	private final DateTime dateTime;
	private final long maxAge;
	private final TaskErrors$ITaskError error;
	private final int flags;
	private final String station;
	private final int delay;
	private final DateTime regularArr;
	private final DateTime regularDep;
	private final DateTime realArr;
	private final DateTime realDep;

	/**
	 * Built lazily by getDelayInfoLoading and kept only in memory; save does not write it.
	 */
	private CgwsDelay$CgwsDelayInfo delayInfoLoading;
	
	/**
	 * Error placeholder with no delay value, valid for 15000 ms; its flags are zero, so isError is
	 * true.
	 */
	public static CgwsDelay$CgwsDelayInfo createStatusError(CgwsDelay$CgwsDelaySpec delaySpec, TaskErrors$ITaskError error) {
		return new CgwsDelay$CgwsDelayInfo(
				delaySpec, 
				SystemClock.elapsedRealtime(),
				new DateTime(),
				15000,
				error,
				FLAGS_ERROR,
				null, 0, null, null, null, null);
	}
	
	/**
	 * Loading placeholder valid for 30000 ms that carries an OK error object, so isLoading is true
	 * and hasValue is false.
	 */
	public static CgwsDelay$CgwsDelayInfo createStatusLoading(CgwsDelay$CgwsDelaySpec delaySpec) {
		return new CgwsDelay$CgwsDelayInfo(
				delaySpec, 
				SystemClock.elapsedRealtime(),
				new DateTime(),
				30000,
				TaskErrors$BaseError.createOkNoTask(),
				FLAG_LOADING,
				null, 0, null, null, null, null);
	}

	
	private CgwsDelay$CgwsDelayInfo(
			CgwsDelay$CgwsDelaySpec delaySpec,
			long timeStamp,
			DateTime dateTime,
			long maxAge,
			TaskErrors$ITaskError error,
			int flags,
			String station,
			int delay,
			DateTime regularArr,
			DateTime regularDep,
			DateTime realArr,
			DateTime realDep) {
		this.delaySpec = delaySpec;
		this.timeStamp = timeStamp;
		this.dateTime = dateTime;
		this.maxAge = maxAge;
		this.error = error;
		this.flags = flags;
		this.station = station;
		this.delay = delay;
		this.regularArr = regularArr;
		this.regularDep = regularDep;
		this.realArr = realArr;
		this.realDep = realDep;
	}
	
	
	public static final ApiBase$ApiCreator<CgwsDelay$CgwsDelayInfo> CREATOR = new ApiBase$ApiCreator<CgwsDelay$CgwsDelayInfo>() {
		@Override
		public CgwsDelay$CgwsDelayInfo create(ApiDataIO$ApiDataInput in) { return new CgwsDelay$CgwsDelayInfo(in); }
		@Override 
		public CgwsDelay$CgwsDelayInfo[] newArray(int size) { return new CgwsDelay$CgwsDelayInfo[size]; }
	};
	
	
	/**
	 * Parses one element of the response's info array. Age and MaxAge arrive in seconds and are
	 * turned into milliseconds, and a Delay of Integer.MIN_VALUE marks a trip the service could
	 * not find.
	 */
	public CgwsDelay$CgwsDelayInfo(CgwsBase$ICgwsParam param, TaskInterfaces$ITask task, CgwsDelay$CgwsDelaySpec delaySpec, JSONObject jO) throws JSONException {
		this.delaySpec = delaySpec;
		
		// Age is subtracted from both clocks so the info is dated to when the data was produced;
		// for Age 120, timeStamp becomes elapsedRealtime minus 120000.
		long age = (long)jO.getInt("Age") * 1000;
		this.timeStamp = SystemClock.elapsedRealtime() - age;
		this.dateTime = new DateTime().minus(age);
				
		this.maxAge = (long)jO.getInt("MaxAge") * 1000;
		
		int delayMinute = jO.getInt("Delay");
		// Not-found path: only the error is meaningful and the station and times stay null. With
		// zero flags, save does not write the stored delay, so it reads back as 0.
		if (delayMinute == Integer.MIN_VALUE) {
			this.error = CmnFuncBase$CmnError.createDelayNotFound(TaskErrors$TaskErrorDebugInfo.createErr(param, task));
			this.station = null;
			this.regularArr = null;
			this.regularDep = null;
			this.realArr = null;
			this.realDep = null;
			this.delay = delayMinute;
			this.flags = FLAGS_ERROR;
		} else {
			this.error = TaskErrors$BaseError.createOk(param, task);
			this.station = jO.getString("Station");
			this.regularArr = CppUtils$CppDateTimeUtils.getDateTimeFromCpp(jO.getInt("RegularArr"));
			this.regularDep = CppUtils$CppDateTimeUtils.getDateTimeFromCpp(jO.getInt("RegularDep"));
			this.realArr = CppUtils$CppDateTimeUtils.getDateTimeFromCpp(jO.getInt("RealArr"));
			this.realDep = CppUtils$CppDateTimeUtils.getDateTimeFromCpp(jO.getInt("RealDep"));
			this.delay = delayMinute;
			// Five minutes or more counts as delayed: Delay 7 gives flags 0x05, Delay 3 gives
			// 0x01, and a negative value also gets only FLAG_HAS_VALUE.
			this.flags = FLAG_HAS_VALUE | (this.delay >= 5 ? FLAG_DELAYED : 0);
		}	
	}
	
	/**
	 * Reads fields in exactly the order save writes them. The value fields are read only when the
	 * restored flags contain FLAG_HAS_VALUE, so this constructor and save must change together.
	 */
	public CgwsDelay$CgwsDelayInfo(ApiDataIO$ApiDataInput in) {
		this.delaySpec = in.readObject(CgwsDelay$CgwsDelaySpec.CREATOR);
		this.timeStamp = in.readLong();
		this.dateTime = in.readDateTime();
		this.maxAge = in.readLong();
		this.error = (TaskErrors$ITaskError)in.readParcelableWithName();
		this.flags = in.readInt();
		if ((flags & FLAG_HAS_VALUE) == FLAG_HAS_VALUE) {
			this.station = in.readString();
			this.delay = in.readInt();
			this.regularArr = in.readDateTime();
			this.regularDep = in.readDateTime();
			this.realArr = in.readDateTime();
			this.realDep = in.readDateTime();
		} else {
			this.station = null;
			this.delay = 0;
			this.regularArr = null;
			this.regularDep = null;
			this.realArr = null;
			this.realDep = null;

		}
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
		out.write(delaySpec, flags);
		out.write(timeStamp);
		out.write(dateTime);
		out.write(maxAge);
		out.writeWithName(error, flags);
		out.write(this.flags);
		if ((this.flags & FLAG_HAS_VALUE) == FLAG_HAS_VALUE) {
			out.write(station);
			out.write(delay);
			out.write(regularArr);
			out.write(regularDep);
			out.write(realArr);
			out.write(realDep);
		}
	}
	
	@Override public CgwsDelay$CgwsDelaySpec getDelaySpec() { return delaySpec; }
	@Override public long getTimeStamp() { return timeStamp; }
	@Override public long getMaxAge() { return maxAge; }
	@Override public boolean hasValue() { return (flags & FLAG_HAS_VALUE) == FLAG_HAS_VALUE; }
	@Override public boolean hasConcreteDelayInfo() { return hasValue(); }
	public boolean isDelayed() { return (flags & FLAG_DELAYED) == FLAG_DELAYED; }
	@Override public boolean isError() { return flags == FLAGS_ERROR; }
	@Override public boolean isLoading() { return (flags & FLAG_LOADING) == FLAG_LOADING; }
	public boolean isOld() { return (flags & FLAG_OLD) == FLAG_OLD; }
	
	
	/**
	 * An entry with a value is always cacheable, an error only when CmnError.isCacheable allows
	 * it, and a loading placeholder never.
	 */
	@Override
	public boolean isCacheable() {
		if (hasValue()) return true;
		if (isError()) return CmnFuncBase$CmnError.isCacheable(error);
		return false;
	}

	
	/**
	 * fmt picks the layout. 0 uppercases the long text and colours it only when a value exists; 1
	 * and 7 colour the long text. 2 and 8 add the station and real-time detail on a new line, and
	 * 2 also appends a fixed tag. 3 and 4 give the coloured short text, 5 and 6 are uncoloured,
	 * and any other fmt throws.
	 */
	@Override
	public String getTextHtml(CmnClasses$IContext context, int fmt, CmnTrips$ITripSectionId debugTripSectionId, List<CmnTrips$TripNameStyle> tripNameStyles) {
		switch (fmt) {
		case 0: {
			String ss = getLongText(context);
			String textSuffix = getSuffixText(context);
			if (!hasValue()) {
				return ss.toUpperCase() + textSuffix;
			} else {
				return CustomHtml.getFontColorTag(ss.toUpperCase(), this.getDelayColor(context)) + textSuffix;
			}
		}
		case 1:
		case 7: {
			String ss = getLongText(context);
			String textSuffix = getSuffixText(context);
			return CustomHtml.getFontColorTag(ss, this.getDelayColor(context)) + textSuffix; 
		}
		case 2:
		case 8: {
			String ss = getLongText(context);
			int delayColor = this.getDelayColor(context);
			// The detail line is appended only with a value and only when getDetailText returned
			// something, so no trailing newline appears.
			return CustomHtml.getFontColorTag(ss, delayColor) + getSuffixText(context) + (hasValue() ? ((fmt == 2 ? "(CRWS)" : "") + 
					(getDetailText(context).length() > 0 ? "\n" + getDetailText(context) : "")) : "");
		}
		case 3:
		case 4: {
			String ss = getShortText(context);
			return CustomHtml.getFontColorTag(ss, this.getDelayColor(context));
		}
		case 5: return getLongText(context) + getSuffixText(context);
		case 6: return getLongText(context);
		default: throw new Exceptions$NotImplementedException();
		}
	}
	
	
	@Override
	public int getTripDetailIconColor(CmnClasses$IContext context) {
		return getDelayColor(context);
	}
	
	
	
	/**
	 * Returns the delay in minutes as a bare number, an ellipsis while loading, or an empty string
	 * for an error; a state that is none of these reaches the throw.
	 */
	public String getShortText(CmnClasses$IContext context) {
		if (hasValue()) return Integer.toString(delay);
		else if (isLoading()) return "…";
		else if (isError()) return "";
		else throw new RuntimeException("Not implemented");
	}
	
	/**
	 * The value text is checked before the loading text, so a loading copy of an info that already
	 * has a delay shows that delay followed by an ellipsis.
	 */
	public String getLongText(CmnClasses$IContext context) {
		Context androidContext = context.getAndroidContext();
		if (hasValue()) {
			String ss;
			// A zero or negative delay reads as on time; otherwise the ^d^ placeholder in the
			// resource string is replaced by the formatted minutes.
			if (delay <= 0)
				ss = androidContext.getString(R$string.delay_on_time);
			else
				ss = androidContext.getString(R$string.delayed_by).replace("^d^", TimeAndDistanceUtils.getDurationMinutesToString(context.getAndroidContext(), delay, 0));
			return (isLoading()) ? ss + "…" : ss;
		} else if (isLoading()) {
			return androidContext.getString(R$string.delay_loading);
		} else if (isError()) {
			// Connection errors are checked before the CmnError ids. -1021 and -1022 get their own
			// messages, and every other error falls back to the generic message.
			if (TaskErrors$BaseError.isConnectionError(error)) return androidContext.getString(R$string.delay_err_connection_error);
			else if (CmnFuncBase$CmnError.isCmnError(error)) {
				int cmnError = ((CmnFuncBase$CmnError)error).getId();
				switch (cmnError) {
				case -1021: return androidContext.getString(R$string.delay_err_licese_not_valid);
				case -1022: return androidContext.getString(R$string.err_delay_not_found);
				default: return androidContext.getString(R$string.delay_err_unknown_eror);
				}
			} else return androidContext.getString(R$string.delay_err_unknown_eror);
		} else throw new RuntimeException("Not implemented");
	}
	
	public String getSuffixText(CmnClasses$IContext context) {
		// Only old copies made by cloneInfoOld get a suffix, which shows the wall-clock time of
		// the data as HH:mm.
		return isOld() ? " " + context.getAndroidContext().getString(R$string.delay_old_suffix).replace("^d^", dateTime.toString("HH:mm")) : "";
	}
	
	/**
	 * Names the reporting station, then one real time: the real departure when it is set,
	 * otherwise the real arrival. MIN_VALUE_DATE_TIME_UTC marks a time that is not set.
	 */
	public String getDetailText(CmnClasses$IContext context) {
		if (hasValue()) {
			Context c = context.getAndroidContext();
			StringBuilder sb = new StringBuilder();
			sb.append(c.getString(R$string.delay_info_from_station).replace("^d^", station));
			
			if (!CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(realDep))
				sb.append("\n" + c.getString(R$string.delay_real_dep).replace("^d^", realDep.toString("HH:mm")));
			else if (!CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(realArr))
				sb.append("\n" + c.getString(R$string.delay_real_arr).replace("^d^", realArr.toString("HH:mm")));
			
			return sb.toString();
		} else return "";
	}
			
	
	
	/**
	 * Colours are cached statically for all instances. 0x00FFFFFF marks "not yet loaded", and the
	 * three values come from the resources of the first context passed in.
	 */
	private static int colorDefault = 0x00FFFFFF;
	private static int colorOnTime;
	private static int colorDelayed;
	public int getDelayColor(CmnClasses$IContext context) {
		if (colorDefault == 0x00FFFFFF) {
			Resources r = context.getAndroidContext().getResources();
			colorDefault = r.getColor(R$color.text_tertiary);
			colorOnTime = r.getColor(R$color.text_ok);
			colorDelayed = r.getColor(R$color.text_problem);
		}
		// Any state without a value, including loading and error, uses the neutral colour;
		// otherwise FLAG_DELAYED chooses between the problem colour and the OK colour.
		if (!hasValue()) return colorDefault;
		else if (isDelayed()) return colorDelayed;
		else return colorOnTime;
	}
	

	/**
	 * Returns a copy that reports loading while keeping its value, so the last delay can still be
	 * shown during a refresh. An info that is already loading returns itself, and the result is
	 * cached.
	 */
	@Override
	public CmnOnlineInfo$IDelayInfo getDelayInfoLoading() {
		if (delayInfoLoading == null) {
			if (isLoading()) delayInfoLoading = this;
			else delayInfoLoading = clone(maxAge, flags | FLAG_LOADING);
		}
		return delayInfoLoading;
	}
	
	
	/**
	 * Marks the copy as old and no longer loading, and stretches maxAge so that timeStamp plus
	 * maxAge lies at least 15 s after now. With timeStamp 100000, now 400000 and maxAge 60000,
	 * maxAge becomes 315000.
	 */
	@Override
	public CmnOnlineInfo$IDelayInfo cloneInfoOld() {
		return clone(Math.max(maxAge, SystemClock.elapsedRealtime() + 15000L - timeStamp), (flags | FLAG_OLD) & ~FLAG_LOADING);
	}
	
	/**
	 * Copies every field except maxAge and flags, which the caller supplies; the cached loading
	 * copy is not carried over.
	 */
	private CgwsDelay$CgwsDelayInfo clone(long maxAge, int flags) {
		return new CgwsDelay$CgwsDelayInfo(
				this.delaySpec,
				this.timeStamp, 
				this.dateTime, 
				maxAge, 
				this.error, 
				flags,
				this.station,
				this.delay,
				this.regularArr,
				this.regularDep,
				this.realArr,
				this.realDep);
	}

}
