/*
 * Holds a fixed list of 81 integer parameter slots for the journey-finding algorithm, where -1
 * marks an unset slot. Factory methods start from an all -1 list and fill the chosen slots. Typed
 * getters read those slots back, mapping -1 to a minimum duration. Serialisation writes the list
 * run-length encoded. Reading accepts both a plain layout and the run-length layout, chosen by the
 * data's app version code. Equality and a lazily cached hash cover the whole list.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.joda.time.Duration;

public class CmnFindJourneysAlg$FjAlgParams extends ApiBase$ApiParcelable {
	private static final String TAG = CmnFindJourneysAlg$FjAlgParams.class.getSimpleName();

	/**
	 * Slot meanings used in this class are as follows. Slot 0 is max interchanges, slot 4 is min
	 * interchange time in minutes, slot 8 is max transfer time in seconds, and slots 10, 16 and 17
	 * hold the begin/end transfer seconds. Slots 75–78 and 80 are flags that count as set when
	 * above 0.
	 */
	private final ImmutableList<Integer> values;
	/**
	 * Cached hash, with HASHCODE_INVALID meaning not yet computed. It is safe to cache because
	 * values is final and immutable.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	
	/**
	 * Returns a fresh mutable list, so callers can set slots without touching DEFAULT or any other
	 * instance.
	 */
	public static ArrayList<Integer> createArrayWtDefaultValues() {
        LogUtils.d(TAG, "createArrayWtDefaultValues(begin)");
        ArrayList<Integer> arrWt = new ArrayList<Integer>(81);
        for (int i=0; i<81; i++) arrWt.add(-1);
        LogUtils.d(TAG, "createArrayWtDefaultValues(end): " + arrWt.get(0) + ", " + arrWt.get(1) + ", " + arrWt.get(2) + "...");
        return arrWt;
    }

    public static final CmnFindJourneysAlg$FjAlgParams DEFAULT =
            new CmnFindJourneysAlg$FjAlgParams(ImmutableList.copyOf(createArrayWtDefaultValues()));

	public static CmnFindJourneysAlg$FjAlgParams createForTt(Duration minInterchangeTime, Duration maxTransferTime, Duration maxTransferTimeBeginEnd, boolean onlyBarrierFreeTrips, boolean onlyBarrierFreeStops, boolean onlyTrainWheelchairTransport, boolean onlyTrainBikeTransport, boolean onlyTrainChildrenTransport) {
		ArrayList<Integer> arrWt = createArrayWtDefaultValues();

		// A negative duration leaves the slot at -1. Minutes are truncated, so a 90-second
		// duration stores 1.
		if (minInterchangeTime.getMillis() >= 0)  arrWt.set(4, (int) minInterchangeTime.getStandardMinutes());
		if (maxTransferTime.getMillis() >= 0) arrWt.set(8, (int) maxTransferTime.getStandardSeconds());
		// The same seconds value goes into slots 10, 16 and 17, but only slot 10 is read back by
		// createMaxTransferTimeBeginEnd.
		if (maxTransferTimeBeginEnd.getMillis() >= 0)
		{
			Integer tmpMaxTransferTimeBeginEnd = (int) maxTransferTimeBeginEnd.getStandardSeconds();

			arrWt.set(10, tmpMaxTransferTimeBeginEnd);
			arrWt.set(16, tmpMaxTransferTimeBeginEnd);
			arrWt.set(17, tmpMaxTransferTimeBeginEnd);
		}
		// Flags are stored as 1 and left at -1 when false, which matches the > 0 tests in the
		// is... getters.
		if (onlyBarrierFreeTrips) arrWt.set(80, 1);
		if (onlyBarrierFreeStops) arrWt.set(75, 1);
		if (onlyTrainWheelchairTransport) arrWt.set(76, 1);
		if (onlyTrainBikeTransport) arrWt.set(77, 1);
		if (onlyTrainChildrenTransport) arrWt.set(78, 1);

        LogUtils.d(TAG, "createForTt: ArrayList" + arrWt.get(0) + ", " + arrWt.get(1) + ", " + arrWt.get(2) + "...");
        ImmutableList<Integer> immutableValues = ImmutableList.copyOf(arrWt);
        LogUtils.d(TAG, "createForTt: ImmutableList: " + immutableValues.get(0) + ", " + immutableValues.get(1) + ", " + immutableValues.get(2) + "...");
		return new CmnFindJourneysAlg$FjAlgParams(immutableValues);
	}
	
	public static CmnFindJourneysAlg$FjAlgParams createForGroup(int maxInterchanges) {
		ArrayList<Integer> arrWt = createArrayWtDefaultValues();
		
		// A negative maxInterchanges keeps the default -1, which getMaxInterchanges then returns
		// as is.
		if (maxInterchanges >= 0) arrWt.set(0, maxInterchanges);

        LogUtils.d(TAG, "createForGroup: ArrayList" + arrWt.get(0) + ", " + arrWt.get(1) + ", " + arrWt.get(2) + "...");
        ImmutableList<Integer> immutableValues = ImmutableList.copyOf(arrWt);
        LogUtils.d(TAG, "createForGroup: ImmutableList: " + immutableValues.get(0) + ", " + immutableValues.get(1) + ", " + immutableValues.get(2) + "...");
		return new CmnFindJourneysAlg$FjAlgParams(immutableValues);
	}
	
	/**
	 * The list must hold at least three entries, because the log line reads indices 0–2. Shorter
	 * lists throw IndexOutOfBoundsException.
	 */
	public CmnFindJourneysAlg$FjAlgParams(ImmutableList<Integer> values) {
		LogUtils.d(TAG, "FjAlgParams - ImmutableList: " + values.get(0) + ", " + values.get(1) + ", " + values.get(2) + "...");
		this.values = values;
	}
	
	/**
	 * Slots not covered by the stored count stay -1. A count or run total above 81 makes set throw
	 * IndexOutOfBoundsException.
	 */
	public CmnFindJourneysAlg$FjAlgParams(ApiDataIO$ApiDataInput in) {
        ArrayList<Integer> arrWt = createArrayWtDefaultValues();

        int valuesCount = in.readInt();
        if (in.getDataAppVersionCode() < 38) {
            for (int i = 0; i < valuesCount; i++) arrWt.set(i, in.readInt());
        } else {
            // run-length encoded: pairs of (count, value) until all values are filled
            int i = 0;
            while (i < valuesCount) {
                int valuesCountForRun = in.readInt();
                Integer val = in.readInt();
                // Both i and the run counter advance together, so a run keeps filling consecutive
                // slots even past valuesCount.
                for (int valCntInRun = 0; valCntInRun < valuesCountForRun; valCntInRun++, i++) {
                    arrWt.set(i, val);
                }
            }
        }

        // A first slot of 127 discards everything read and falls back to all -1 values.
        if (arrWt.get(0) == 127 && arrWt.get(0) == 127) {
            arrWt = createArrayWtDefaultValues();
        }

        ImmutableList<Integer> immutableValues = ImmutableList.copyOf(arrWt);
        LogUtils.d(TAG, "FjAlgParams(ApiDataInput) - ImmutableList: " + arrWt.get(0) + ", " + arrWt.get(1) + ", " + arrWt.get(2) + "...");
        this.values = immutableValues;
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
        // run-length encoding: total count, then pairs of (count, value)
        ArrayList<Integer> leftOriginalList = new ArrayList<>(values);

		int arraySize = leftOriginalList.size();
		int startArrayValue = arraySize > 0 ? leftOriginalList.get(0) : -1;
		out.write(arraySize);
		int valuesCountForRun = 0;
		for (int i = 0; i < arraySize; i++) {
			int actValue = leftOriginalList.get(i);
			if (actValue != startArrayValue) {
                out.write(valuesCountForRun);
                out.write(startArrayValue);
                startArrayValue = actValue;
                valuesCountForRun = 1;
            } else {
                valuesCountForRun++;
            }
		}

		// Flushes the final run. For an empty list the count stays 0, so only the size 0 is
		// written.
		if (valuesCountForRun > 0)
        {
            out.write(valuesCountForRun);
            out.write(startArrayValue);
        }
    }
	
	public ImmutableList<Integer> getValues() { return values; }

    /**
     * Returns a new int array, so callers may modify it without affecting this instance. The log
     * line needs at least three entries.
     */
    public int[] cloneAsArray() {
        int size = values.size();
        int intArray[] = new int[size];
        for (int i = 0; i < size; i++) {
            intArray[i] = values.get(i);
        }

        LogUtils.d(TAG, "FjAlgParams - cloneAsArray: int[]" + intArray[0] + ", " + intArray[1] + ", " + intArray[2] + "...");

        return intArray;
    }

	@Override
	public int hashCode() {
		// A computed hash that happens to equal the sentinel is swapped for the replacement, so it
		// is not recomputed on every call.
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int hash = 17*29 + EqualsUtils.itemsHashCode(values);
			_hash = (hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash);
		}
		return _hash; 
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof CmnFindJourneysAlg$FjAlgParams)) return false;

		final CmnFindJourneysAlg$FjAlgParams other = (CmnFindJourneysAlg$FjAlgParams) obj;
		return !(other == null || !EqualsUtils.itemsEqual(this.values, other.values));
	}
	
	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjAlgParams> CREATOR = new ApiBase$ApiCreator<CmnFindJourneysAlg$FjAlgParams>() {
		@Override
		public CmnFindJourneysAlg$FjAlgParams create(ApiDataIO$ApiDataInput in) { return new CmnFindJourneysAlg$FjAlgParams(in); }

		@Override
		public CmnFindJourneysAlg$FjAlgParams[] newArray(int size) { return new CmnFindJourneysAlg$FjAlgParams[size]; }
	};
	
	/**
	 * Also returns true for an empty list.
	 */
	public boolean hasDefaultValues() {
		for (int i = 0, cnt = values.size(); i < cnt; i++) {
			if (values.get(i) != -1) return false;
		}
		return true;
	}
	
	/**
	 * The -1 sentinel maps to MIN_VALUE_DURATION, and any other value is read as minutes.
	 * createMaxTransferTime and createMaxTransferTimeBeginEnd below read seconds instead.
	 */
	public Duration createMinInterchangeTime() {
		int val = values.get(4);
		if (val == -1)
			return CmnUtils$CmnConstants.MIN_VALUE_DURATION;
		else
			return Duration.standardMinutes(val);
	}
	
	public Duration createMaxTransferTime() {
		int val = values.get(8);
		if (val == -1)
			return CmnUtils$CmnConstants.MIN_VALUE_DURATION;
		else
			return Duration.standardSeconds(val);
	}

    public Duration createMaxTransferTimeBeginEnd() {
        int val = values.get(10);
        if (val == -1)
            return CmnUtils$CmnConstants.MIN_VALUE_DURATION;
        else
            return Duration.standardSeconds(val);
    }
	
	public int getMaxInterchanges() {
		return values.get(0);
	}

    public boolean isOnlyBarrierFreeTrips() {
        return values.get(80) > 0;
    }

    public boolean isOnlyBarrierFreeStops() {
        return values.get(75) > 0;
    }

    public boolean isOnlyTrainWheelchairTransport() { return values.get(76) > 0;}

    public boolean isOnlyTrainChildrenTransport() { return values.get(78) > 0;}

    public boolean isOnlyTrainBikeTransport() { return values.get(77) > 0;}
	
	/**
	 * Returns this same instance when the value is unchanged. Otherwise it copies the list and
	 * replaces only slot 0.
	 */
	public CmnFindJourneysAlg$FjAlgParams cloneWtMaxInterchanges(int maxInterchanges) {
		if (maxInterchanges != getMaxInterchanges()) {
			ArrayList<Integer> arrWt = new ArrayList<Integer>(values);
			arrWt.set(0, maxInterchanges);
			return new CmnFindJourneysAlg$FjAlgParams(ImmutableList.copyOf(arrWt));
		}
		else return this;
	}
}
