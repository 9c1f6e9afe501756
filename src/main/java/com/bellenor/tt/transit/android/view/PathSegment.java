/*
 * Draws one stop's slice of a route diagram: a circle for the stop plus strokes for the route
 * paths that end at, start from or pass this stop, each path in its own column.
 * calculatePathSegmentStates turns a direction's stop-to-stop paths into one immutable
 * PathSegmentState per stop index, assigning columns so that overlapping paths never share one.
 * setState takes one entry of that array. onMeasure sizes the width from the state's column count,
 * and onDraw maps column indexes to x positions around the circle.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehPathDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehStopPath;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class PathSegment extends View {

	/**
	 * Shared by every stroke and by the circle outline. onDraw recolors it for each group, so its
	 * color only holds within one draw pass. Its width also serves as the border inset when
	 * columns are laid out.
	 */
	private final Paint paintStroke = new Paint();
	private final Paint paintFill;

	/**
	 * Reused for every line in onDraw; rewind clears it but keeps its storage, so drawing does not
	 * allocate a new Path per line.
	 */
	private final Path path;

	private final int circleRadius;
	/**
	 * Used only by onMeasure to ask for a width; onDraw spreads the columns over whatever width it
	 * actually gets.
	 */
	private final int prefferedLineSpacing;

	/**
	 * These start at 0 until setColor is called, so calling setColor with 0 changes nothing and
	 * skips invalidate.
	 */
	private int colorTop, colorCenter, colorBottom;
	/**
	 * Starts as an empty zero-column state; setState must never be given null, because onMeasure
	 * and onDraw read it.
	 */
	private PathSegmentState state;

	public PathSegment(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
		
	public PathSegment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        paintStroke.setDither(true);
        paintStroke.setAntiAlias(true);
        paintStroke.setStyle(Paint.Style.STROKE);        
		paintStroke.setStrokeWidth(ViewUtils.getPixelsFromSp(context, 3));

		paintFill = new Paint();
        paintFill.setDither(true);
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.WHITE);
		
		path = new Path();

		circleRadius = ViewUtils.getPixelsFromDp(context, 5);
		prefferedLineSpacing = ViewUtils.getPixelsFromDp(context, 8);
        
        state = new PathSegmentState(0, ImmutableList.<Integer>of(), ImmutableList.<Integer>of(), ImmutableList.<Integer>of());
    }

	public void setColor(int color) {
		setColor(color, color, color);
	}

	/**
	 * Invalidates only when one of the three colors differs, so repeated calls with the same
	 * colors are cheap. Top colors lines arriving from the top edge, bottom colors lines leaving
	 * to the bottom edge, and center colors through lines and the circle outline.
	 */
	public void setColor(int colorTop, int colorCenter, int colorBottom) {
		if (this.colorTop != colorTop || this.colorCenter != colorCenter || this.colorBottom != colorBottom) {
			this.colorTop = colorTop;
			this.colorCenter = colorCenter;
			this.colorBottom = colorBottom;

			invalidate();
		}
	}

	/**
	 * Equal states, by PathSegmentState.equals, skip the redraw. A null argument fails at
	 * this.state.equals only if the current state is null; otherwise null is stored and later
	 * reads throw.
	 */
	public void setState(PathSegmentState state) {
		if (!this.state.equals(state)) {
			this.state = state;
			invalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {					
		// Fits the circle diameter, the stroke on both sides and the preferred spacing between
		// columns. With radius 10px, stroke 6px, spacing 16px and 3 columns this is 20 + 12 + 32 =
		// 64, and the +0.5 rounds to the nearest pixel. The height asks for at least two circle
		// diameters.
		int prefWidth = (int)(2 * circleRadius + 2 * paintStroke.getStrokeWidth() + prefferedLineSpacing * (state.getMaxLinesCount() - 1) + 0.5f);
    	setMeasuredDimension(
    			ViewUtils.resolveSizeAndState(Math.max(getSuggestedMinimumWidth(), prefWidth), widthMeasureSpec, 1),
    			ViewUtils.resolveSizeAndState(Math.max(4 * circleRadius, getSuggestedMinimumHeight()), heightMeasureSpec, 0));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
	    final int w = getWidth();
	    final int h = getHeight();	    
	    // linesCount is the number of gaps between columns, and middleLine is the column the
	    // circle sits on. With 5 columns there are 4 gaps and the circle sits on column 2.
	    final int linesCount = state.getMaxLinesCount() - 1;
	    final int middleLine = state.getMaxLinesCount() / 2;
	    final float borderPixels = paintStroke.getStrokeWidth();
	    
	    // Spreads the gaps over the width left after both borders and the circle diameter. A value
	    // of -1 marks one or zero columns, and then every line is drawn at the circle's x. With
	    // w=100, border 3, radius 5 and 5 columns: spacing = (100-6-10)/4 = 21, and the circle's x
	    // = 3 + 5 + 42 = 50.
	    final float spacing = linesCount <= 0 ? -1 : (w - 2 * borderPixels - 2 * circleRadius) / linesCount;
	    final float x;
	    if (linesCount > 0)
	    	x = borderPixels + circleRadius + middleLine * spacing;
    	else
    		x = w / 2.0f;
	    final float y = h / 2.0f;
	    
	    paintStroke.setColor(colorTop);
	    // A line within 1px of the circle goes straight up. Otherwise two quadratic segments form
	    // an S-curve that turns at the point halfway across, at half the circle's height.
	    for (int line : state.getLinesUpCenter()) {
	    	path.rewind();
	    	path.moveTo(x, y);
	    	
	    	float xEnd = spacing < 0 ? x : getLineX(borderPixels, spacing, middleLine, line);
	    	if (Math.abs(xEnd - x) <= 1) {
	    		path.lineTo(xEnd, 0);
	    	}
	    	else {
	    		float y1 = (y + 0) / 2;
	    		path.quadTo(x, (y + y1) / 2, (x + xEnd) / 2, y1);
	    		path.quadTo(xEnd, (y1 + 0) / 2, xEnd, 0);
	    	}
	    	canvas.drawPath(path, paintStroke);
	    }

	    paintStroke.setColor(colorBottom);
	    // Mirrors the top loop, from the circle down to the bottom edge, with the turn halfway
	    // between the center and the bottom.
	    for (int line : state.getLinesBottomCenter()) {
	    	path.rewind();
	    	path.moveTo(x, y);
	    	float xEnd = spacing < 0 ? x : getLineX(borderPixels, spacing, middleLine, line);
	    	if (Math.abs(xEnd - x) <= 1) {
	    		path.lineTo(xEnd, h);
	    	}
	    	else {
	    		float y1 = (y + h) / 2;
	    		path.quadTo(x, (y + y1) / 2, (x + xEnd) / 2, y1);
	    		path.quadTo(xEnd, (y1 + h) / 2, xEnd, h);
	    	}
	    	canvas.drawPath(path, paintStroke);
	    }

	    paintStroke.setColor(colorCenter);
	    // Through lines span the full height in their own column and never bend toward the circle.
	    for (int line : state.getLinesUpBottom()) {
	    	path.rewind();	    	
	    	float xEnd = spacing < 0 ? x : getLineX(borderPixels, spacing, middleLine, line);
	    	path.moveTo(xEnd, 0);
	    	path.lineTo(xEnd, h);
	    	canvas.drawPath(path, paintStroke);
	    }

	    // The circle is drawn last so it covers the line ends at the center. The white fill hides
	    // what lies beneath it, and the outline then uses the stroke's last color, colorCenter.
	    canvas.drawCircle(x, y, circleRadius, paintFill);
	    canvas.drawCircle(x, y, circleRadius, paintStroke);
	}

	
	/**
	 * Columns left of the circle sit at border + i*spacing. The circle's column is shifted by the
	 * radius so it lands on the circle's x, and columns to its right are shifted by the full
	 * diameter. With the numbers above: column 1 → 24, column 2 → 50, column 4 → 3 + 84 + 10 = 97
	 * = w - border.
	 */
	private float getLineX(float borderPixels, float spacing, int centerIndex, int i) {
		float res = borderPixels + i * spacing;
		if (i == centerIndex)
    		res += circleRadius;
    	else if (i > centerIndex)
    		res += 2 * circleRadius;
		return res;
	}
	
	
	/**
	 * Computes the path segment state for every stop of the given direction.
	 */
	public static PathSegmentState[] calculatePathSegmentStates(CmnGroupFunc$VehPathDir pathDir)
	{
    	// every path is an interval [begin, end) of stop indexes; the intervals are then sorted by increasing length
    	HashSet<LocVehPath> uniquePaths = new HashSet<LocVehPath>();
    	// A path at stop k with offset o covers stops k..k+o, stored as [k, k+o+1). Identical
    	// intervals from different stops collapse into one entry in the set. An end beyond the
    	// stop count makes the get calls below throw.
    	for (int k = 0; k < pathDir.getVehStopDirs().size(); k++) {
    		for (CmnGroupFunc$VehStopPath stopPath : pathDir.getVehStopDirs().get(k).getVehStopPaths()) {
    			uniquePaths.add(new LocVehPath(k, k + stopPath.getVehStopDirIndOffset() + 1));
    		}
    	}    	
    	ArrayList<LocVehPath> uniquePathsArr = new ArrayList<LocVehPath>(uniquePaths);
        // Shorter paths get their columns first, so they take the lower depths. The sort is
        // stable, but HashSet order is unspecified, so paths of equal length may be placed in any
        // order.
        Collections.sort(uniquePathsArr, new Comparator<LocVehPath>() {
            public int compare(LocVehPath v1, LocVehPath v2) {
                if (v1.length() != v2.length())
                	return v1.length() < v2.length() ? -1 : 1;
                return 0;
            }
        });
        
        // Each stop gets four column lists: a top-side pair and a bottom-side pair. Each pair has
        // a center list (a start or a pass) and a side list (a pass or an end). The index is the
        // column depth from the circle, and the value is -1 for empty, 0 for a start, 1 for a pass
        // and 2 for an end.
        final int lineCount = pathDir.getVehStopDirs().size();
        final ArrayList<ArrayList<Integer>> linesUpCenter = new ArrayList<ArrayList<Integer>>(lineCount);
        final ArrayList<ArrayList<Integer>> linesUpBottom = new ArrayList<ArrayList<Integer>>(lineCount);
        final ArrayList<ArrayList<Integer>> linesBottomCenter = new ArrayList<ArrayList<Integer>>(lineCount);
        final ArrayList<ArrayList<Integer>> linesBottomUp = new ArrayList<ArrayList<Integer>>(lineCount);        
        for (int k = 0; k < lineCount; k++) {
        	linesUpCenter.add(new ArrayList<Integer>());
        	linesUpBottom.add(new ArrayList<Integer>());
        	linesBottomCenter.add(new ArrayList<Integer>());
        	linesBottomUp.add(new ArrayList<Integer>());
        }
            	        
        for (LocVehPath uniquePath : uniquePathsArr) {
        	// The new column must exceed every depth used along the path: the center list at its
        	// first stop, the side list at its last stop, and both lists in between. So a path
        	// starting at a stop can share a column with one ending there.
        	int maxNewUp = Math.max(linesUpCenter.get(uniquePath.begin).size(), linesUpBottom.get(uniquePath.end - 1).size());
        	int maxNewBottom = Math.max(linesBottomCenter.get(uniquePath.begin).size(), linesBottomUp.get(uniquePath.end - 1).size());
        	for (int k = uniquePath.begin + 1; k < uniquePath.end - 1; k++) {
        		maxNewUp = Math.max(maxNewUp, Math.max(linesUpCenter.get(k).size(), linesUpBottom.get(k).size()));
        		maxNewBottom = Math.max(maxNewBottom, Math.max(linesBottomCenter.get(k).size(), linesBottomUp.get(k).size()));
        	}
        	
        	// The top side wins ties and may even be one level deeper. Top 2 against bottom 1
        	// picks top (1 <= 1), while top 3 against bottom 1 picks bottom.
        	final boolean useTop = maxNewUp - 1 <= maxNewBottom;
    		final ArrayList<ArrayList<Integer>> linesCenter = useTop ? linesUpCenter : linesBottomCenter;
    		final ArrayList<ArrayList<Integer>> linesSide = useTop ? linesUpBottom : linesBottomUp;
    		final int newMax = useTop ? maxNewUp : maxNewBottom; 

        	// Padding with -1 up to newMax and then appending puts the marker at index newMax
        	// exactly, since newMax is at least the size of every list checked above.
        	fillUpList(linesCenter.get(uniquePath.begin), newMax, -1).add(0);
        	fillUpList(linesSide.get(uniquePath.end - 1), newMax, -1).add(2);
        	for (int k = uniquePath.begin + 1; k < uniquePath.end - 1; k++) {
        		fillUpList(linesCenter.get(k), newMax, -1).add(1);
        		fillUpList(linesSide.get(k), newMax, -1).add(1);
        	}
        }
        
        // Each side's column count is its deepest list over all stops, so every stop's state
        // shares the same total and the columns line up from row to row.
        int maxLinesUp = 0;
        int maxLinesBottom = 0;
        for (int i = 0; i < lineCount; i++) {
        	maxLinesUp = Math.max(maxLinesUp, Math.max(linesUpCenter.get(i).size(), linesUpBottom.get(i).size()));
			maxLinesBottom = Math.max(maxLinesBottom, Math.max(linesBottomCenter.get(i).size(), linesBottomUp.get(i).size()));
        }
        
        // With no stops this is an empty array.
        PathSegmentState[] stops = new PathSegmentState[lineCount];
        for (int i = 0; i < lineCount; i++) {
        	ImmutableList.Builder<Integer> linesUpCenterCur = ImmutableList.builder(); 
        	ImmutableList.Builder<Integer> linesUpBottomCur = ImmutableList.builder(); 
        	ImmutableList.Builder<Integer> linesBottomCenterCur = ImmutableList.builder(); 
        	
        	for (int l = 0; l < 2; l++) {
	        	final ArrayList<Integer> linesCenter = l == 0 ? linesUpCenter.get(i) : linesBottomCenter.get(i);
	        	final ArrayList<Integer> linesSide = l == 0 ? linesUpBottom.get(i) : linesBottomUp.get(i);

	        	for (int k = 0; k < linesCenter.size(); k++) {
	        		// Top-side depth 0 maps to column maxLinesUp-1, counting leftward, and
	        		// bottom-side depth 0 maps to column maxLinesUp, counting rightward. With
	        		// maxLinesUp 2, top depths 0 and 1 become columns 1 and 0, and bottom depth 0
	        		// becomes column 2.
	        		final int kIndex = l == 0 ? (maxLinesUp - 1) - k : maxLinesUp + k;
	        		// A start leaves the circle downward, a pass becomes a full vertical line, and
	        		// -1 is skipped.
	        		if (linesCenter.get(k) == 0) {
	        			linesBottomCenterCur.add(kIndex);
	        		}
	        		else if (linesCenter.get(k) == 1) {
	        			linesUpBottomCur.add(kIndex);
	        		}
	        	}
	        	for (int k = 0; k < linesSide.size(); k++) {
	        		final int kIndex = l == 0 ? (maxLinesUp - 1) - k : maxLinesUp + k;
	        		// Only ends are read from the side lists; their pass entries mirror the center
	        		// lists and would be emitted twice.
	        		if (linesSide.get(k) == 2) {
	        			linesUpCenterCur.add(kIndex);
	        		}
	        	}
        	} // centerSide
        	
        	stops[i] = new PathSegmentState(maxLinesUp + maxLinesBottom, 
        			linesUpCenterCur.build(), 
        			linesBottomCenterCur.build(), 
        			linesUpBottomCur.build());
        } // lines
        
        return stops;
	}

	/**
	 * Does nothing if the list already holds count items. Returns the same list so callers can
	 * chain add.
	 */
	private static ArrayList<Integer> fillUpList(ArrayList<Integer> list, int count, int fillNumber) {
		while (list.size() < count)
			list.add(fillNumber);
		return list;
	}

	/**
	 * A half-open interval of stop indexes, used as a HashSet key with equality on both bounds.
	 */
	private static class LocVehPath
	{
		public final int begin, end;

		public LocVehPath(int begin, int end) {
			this.begin = begin;
			this.end = end;
		}

		@Override
		public int hashCode() {
			int result = 17;
	        result = 29 * result + begin;
	        result = 29 * result + end;
	        return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
	            return true;
			}
			if (!(obj instanceof LocVehPath)) {
	            return false;
			}
			LocVehPath objTyped = (LocVehPath)obj;
			if (objTyped == null) {
				return false;
			}
			return (begin == objTyped.begin && end == objTyped.end);
		}
		
		/**
		 * Zero for empty or reversed intervals.
		 */
		public int length() {
			return Math.max(0, end - begin);
		}
	}

	/**
	 * Immutable drawing input for one stop: the total column count and the column indexes of lines
	 * ending at, starting from and passing through the stop. setState relies on its equality to
	 * skip redundant redraws.
	 */
	public static class PathSegmentState
	{
		private final int maxLinesCount;
		private final ImmutableList<Integer> linesUpCenter;
		private final ImmutableList<Integer> linesBottomCenter;
		private final ImmutableList<Integer> linesUpBottom;
		/**
		 * Lazily cached hash; HASHCODE_INVALID means it is not yet computed. Caching holds because
		 * no field changes after construction.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		public PathSegmentState(int maxLinesCount,
				ImmutableList<Integer> linesUpCenter,
				ImmutableList<Integer> linesBottomCenter,
				ImmutableList<Integer> linesUpBottom) {
			this.maxLinesCount = maxLinesCount;
			this.linesUpCenter = linesUpCenter;
			this.linesBottomCenter = linesBottomCenter;
			this.linesUpBottom = linesUpBottom;
		}

		public int getMaxLinesCount() {
			return maxLinesCount;
		}
		
		public ImmutableList<Integer> getLinesUpCenter() {
			return linesUpCenter;
		}
		
		public ImmutableList<Integer> getLinesBottomCenter() {
			return linesBottomCenter;
		}
		
		public ImmutableList<Integer> getLinesUpBottom() {
			return linesUpBottom;
		}

		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID)	{
	            int result = 17;
	            result = 29 * result + maxLinesCount;
	            result = 29 * result + EqualsUtils.itemsHashCode(linesUpCenter);
	            result = 29 * result + EqualsUtils.itemsHashCode(linesBottomCenter);
	            result = 29 * result + EqualsUtils.itemsHashCode(linesUpBottom);
	            // A computed value that equals the sentinel is swapped for the replacement, so the
	            // cache never looks empty and is not recomputed on every call.
	            _hash = (result == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : result);
	        }
	        return _hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
	            return true;
			}
			if (!(obj instanceof PathSegmentState)) {
	            return false;
			}
			PathSegmentState objTyped = (PathSegmentState)obj;
			if (objTyped == null) {
				return false;
			}
			return (maxLinesCount == objTyped.maxLinesCount
					&& EqualsUtils.itemsEqual(linesUpCenter, objTyped.linesUpCenter)
					&& EqualsUtils.itemsEqual(linesBottomCenter, objTyped.linesBottomCenter)
					&& EqualsUtils.itemsEqual(linesUpBottom, objTyped.linesUpBottom));
		}
		
	}

}
