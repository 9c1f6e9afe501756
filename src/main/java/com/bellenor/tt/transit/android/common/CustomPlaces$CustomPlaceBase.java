/*
 * Gets travel duration, distance and route polyline between origins and a place by running Google
 * directions and distance-matrix requests as subtasks on the context's task executor while the
 * caller's task thread waits. Each public lookup builds the request, reports start and end
 * progress on the parent task, and hands off to doExecuteSubtask. That method polls a synchronized
 * holder filled by the executor's callback, and a valid result is then turned into DurDist values.
 * Raising the parent task's skip count during the wait cancels the subtask and shows a toast. The
 * class also supplies identifier lists from the places database.
 */
package com.bellenor.tt.transit.android.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskParam;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.app.cmn.R$string;
import com.bellenor.tt.cg.an.cmn.CmnClasses$DurDist;
import com.bellenor.tt.cg.an.cmn.CmnClasses$DurDistPolyline;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$CustomPlace;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GoogleDirectionsParam;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GoogleDirectionsResult;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GoogleDistanceMatrixElement;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GoogleDistanceMatrixParam;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GoogleDistanceMatrixResult;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GoogleLocationOrAddress;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GoogleParam;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomPlaces$CustomPlaceBase extends CmnPlaces$CustomPlace
{
	/**
	 * Shared between the executor callback, which writes, and the waiting thread, which polls. The
	 * synchronized accessors make the callback's write visible to the polling loop.
	 */
	private static class ResultWrp
	{
		private TaskInterfaces$ITaskResult result = null;

		public synchronized TaskInterfaces$ITaskResult getResult()
		{
			return result;
		}

		public synchronized void setResult(final TaskInterfaces$ITaskResult result)
		{
			this.result = result;
		}
	}
	
	@Override
	public CmnClasses$DurDistPolyline tryGetDurDistPolyline(final CmnClasses$IContext context, final TaskInterfaces$ITask task, final LocPoint origin, final LocPoint destPoint)
	{
		// Returns null when the feature is off. CustomCacheablePlace's fallback path also ends
		// here.
		if (!context.isCustomPlaceGetDirDistPolylineEnabled())
			return null;

		// The place point is passed as the first location and the origin as the second.
		final WsGoogleApis$GoogleDirectionsParam param = new WsGoogleApis$GoogleDirectionsParam(
				new WsGoogleApis$GoogleLocationOrAddress(getLocPoint(destPoint), null),
				new WsGoogleApis$GoogleLocationOrAddress(origin, null),
				1,
				0);

		// A progress value of -1 is sent, with a message made of a prefix, a bar and the display
		// name.
		task.onTaskProgress(-1, TASK_PROGRESS_START_DIRECTIONS_PREFIX + "|" + getName(context));

		final ResultWrp result = new ResultWrp();

		// The subtask name joins the class name, a fixed marker and this place's hash code, so
		// places with different hashes run under different names.
		doExecuteSubtask(context, CmnPlaces$CustomPlace.class.getName() + ".TASK_PROGRESS_START_DIRECTIONS_PREFIX." + EqualsUtils.hashCodeCheckNull(this), param, result, task, R$string.custom_place_can_turn_off_getting_exact_directions, R$string.custom_place_couldnt_get_exact_directions);
		
		task.onTaskProgress(-1, CmnPlaces$CustomPlace.TASK_PROGRESS_END_DIRECTIONS);
		
		// Both a missing result (after a skip or cancel) and an invalid one make this method
		// return null.
		if (result.getResult() != null && result.getResult().isValidResult())
		{
			final WsGoogleApis$GoogleDirectionsResult directionsResult = (WsGoogleApis$GoogleDirectionsResult)result.getResult();			
			return new CmnClasses$DurDistPolyline(new CmnClasses$DurDist(directionsResult.getDuration().getValue(), directionsResult.getDistance().getValue()), directionsResult.getPolyline());
		}
		else
			return null;
	}
	
	@Override
	protected List<? extends CmnClasses$DurDist> tryGetDurDists(final CmnClasses$IContext context, final TaskInterfaces$ITask task, final List<? extends LocPoint> origins, final LocPoint destPoint)
	{
		if (!context.isCustomPlaceGetDirDistEnabled())
			return null;

		// One origin entry is added for each input origin, in input order.
		final ImmutableList.Builder<WsGoogleApis$GoogleLocationOrAddress> origsBuilder = ImmutableList.builder();

		for (final LocPoint origin : origins)
		{
			origsBuilder.add(new WsGoogleApis$GoogleLocationOrAddress(origin, null));
		}
		
		// The place is the only entry of the first list, so the answer has a single row whose
		// elements follow the origins' order.
		final WsGoogleApis$GoogleParam param = new WsGoogleApis$GoogleDistanceMatrixParam(ImmutableList.<WsGoogleApis$GoogleLocationOrAddress> of(new WsGoogleApis$GoogleLocationOrAddress(getLocPoint(destPoint), null)), origsBuilder.build(), 1, 0);
		
		// The parent blocks in doExecuteSubtask until the subtask ends, so the two tasks must not
		// share a serial execution key. A match throws here instead of waiting.
		if (EqualsUtils.equalsCheckNull(task.getParam().getExecutionSettings(context).serialExecutionKey, param.getExecutionSettings(context).serialExecutionKey))
			throw new RuntimeException("Serial execution keys must not be the same!");

		task.onTaskProgress(-1, TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX + "|" + getName(context));
		
		final ResultWrp result = new ResultWrp();
		
		doExecuteSubtask(context, CmnPlaces$CustomPlace.class.getName() + ".TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX." + EqualsUtils.hashCodeCheckNull(this), param, result, task, R$string.custom_place_can_turn_off_getting_exact_distances, R$string.custom_place_couldnt_get_exact_distances);
		
		task.onTaskProgress(-1, CmnPlaces$CustomPlace.TASK_PROGRESS_END_DISTANCE_MATRIX);

		if (result.getResult() != null && result.getResult().isValidResult())
		{
			final WsGoogleApis$GoogleDistanceMatrixResult distanceMatrixResult = (WsGoogleApis$GoogleDistanceMatrixResult)result.getResult();
			
			final List<CmnClasses$DurDist> durDists = new ArrayList<CmnClasses$DurDist>();
			
			// Only row 0 is read, matching the single destination entry. Status 0 gives real
			// values, and any other status adds the INVALID placeholder, so the list keeps one
			// entry per origin.
			for (final WsGoogleApis$GoogleDistanceMatrixElement te : distanceMatrixResult.getRows().get(0).getElements())
			{
				if (te.getStatus() == 0)
					durDists.add(new CmnClasses$DurDist(te.getDuration().getValue(), te.getDistance().getValue()));
				else
					durDists.add(CmnClasses$DurDist.INVALID);
			}
			
			return durDists;
		}
		else
			return null;
	}

	// Runs the subtask and blocks until it finishes, the parent task is skipped or canceled
	private void doExecuteSubtask(final CmnClasses$IContext context, final String taskName, final TaskInterfaces$ITaskParam param, final ResultWrp resultHolder, final TaskInterfaces$ITask parentTask, final int rIdSkippedMessage, final int rIdFailedMessage)
	{
		// Snapshot taken before the subtask starts. Any rise during the wait means the user asked
		// to skip.
		final int origSkipCount = parentTask.getSkipCount();

		final GlobalContextBaseCommon gc = context instanceof GlobalContextBaseCommon ? (GlobalContextBaseCommon)context : GlobalContextBaseCommon.get();

		final TaskInterfaces$ITaskResultListener taskResultListener = new TaskInterfaces$ITaskResultListener()
		{
			@Override
			public void onTaskCompleted(final String taskId, final TaskInterfaces$ITaskResult result, final Bundle data)
			{
				// Runs on whatever thread the executor uses to report completion, and only stores
				// the result for the polling loop.
				resultHolder.setResult(result);
				Thread.currentThread();
			}
		};		
		
		// Starts the subtask without blocking. The result arrives through the listener.
		context.getTaskExecutor().executeTask(taskName, param, null, true, taskResultListener, null);			

		// Polls every 100 ms and stops when a result arrives, the skip count rises, or the parent
		// is canceled. An interrupt only ends one sleep early, and polling continues.
		while (resultHolder.getResult() == null && parentTask.getSkipCount() <= origSkipCount && !parentTask.isCanceled())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
		
		// A skip is checked first, so it wins even if a result arrived at the same moment. The
		// subtask is canceled and the toast is posted to the main looper, because Toast needs a
		// thread with a Looper.
		if (origSkipCount < parentTask.getSkipCount())
		{
			context.getTaskExecutor().cancelTask(taskName, taskResultListener);
			
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(context.getAndroidContext(), rIdSkippedMessage, Toast.LENGTH_LONG).show();
				}
			});
		}
		else if (resultHolder.getResult() == null && parentTask.isCanceled())
			context.getTaskExecutor().cancelTask(taskName, taskResultListener);
		else if (resultHolder.getResult() == null || !resultHolder.getResult().isValidResult())
		{
			// This branch is reached when the result is missing or invalid without a skip, and
			// also when the parent was canceled after an invalid result arrived.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(context.getAndroidContext(), rIdFailedMessage, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	@Override
	public ImmutableList<String> getTtIdents(final CmnClasses$IContext context)
	{
		// Identifiers come from this place's history record in the places database. A place with
		// no record gets an empty list.
		final PlacesDb.HistPlace placeMeta = GlobalContextBaseCommon.get().getPlacesDb().getHistPlace(this);
		
		return (placeMeta != null) ? placeMeta.getTtIdents() : ImmutableList.<String> of();
	}
	
	@Override
	public ImmutableList<String> getTtIdents(ImmutableList<String> customPlaceTtIdents)
	{
		// This overload returns its argument unchanged.
		return customPlaceTtIdents;
	}
}
