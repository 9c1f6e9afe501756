/*
 * A swipeable single-date picker: a ViewPager of 200 pages, one per day, flanked by previous and
 * next buttons. Page index and date convert through getDateByIndex and getIndexByDate, both
 * relative to today as fixed at construction, with today at the middle index 100. Selecting a
 * page, by swipe or by button, notifies the OnDateChangedListener with the new date. Tapping a
 * page's label forwards to the listener set with setOnViewPagerClickListener.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bellenor.liban.adapter.RecyclingPagerAdapter;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

import org.joda.time.DateMidnight;
import org.joda.time.Days;
import org.joda.time.ReadableInstant;

public class DateHorizontalPicker extends RelativeLayout
{
    public interface OnDateChangedListener
    {
        void onDateChanged(DateMidnight date);
    }
    /**
     * Captured once when the view is built and never reassigned, so page dates and isTodaySelected
     * stay relative to this day even after midnight passes.
     */
    private DateMidnight today = new DateMidnight();
    private OnDateChangedListener onDateChangedListener;
    private Adapter adapter;
    private OnClickListener onViewPagerClickListener;
    private final View btnPrev;
    private final ViewPager datePager;
    private final View btnNext;

    public DateHorizontalPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.date_horizontal_picker, this);

        btnPrev = findViewById(R.id.btn_prev);
        datePager = (ViewPager) findViewById(R.id.date_pager);
        btnNext = findViewById(R.id.btn_next);

        btnPrev.setOnClickListener(new OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Clamped so that the first page, today minus 100 days, is the lower limit.
                datePager.setCurrentItem(Math.max(0, datePager.getCurrentItem() - 1), true);
            }
        });
        btnNext.setOnClickListener(new OnClickListener()
        {
            @Override public void onClick(View view)
            {
                datePager.setCurrentItem(Math.min(Adapter.COLLECTION_SIZE_DEF - 1, datePager.getCurrentItem() + 1), true);
            }
        });
        adapter = new Adapter();
        datePager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive.
        datePager.setOffscreenPageLimit(2);
        datePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override public void onPageSelected(int position)
            {
                if (onDateChangedListener != null)
                {
                    onDateChangedListener.onDateChanged(getDate());
                }
            }

            @Override public void onPageScrollStateChanged(int state)
            {
            }
        });

        // Runs before any listener can be registered, so the initial selection reports nothing.
        setDate(today);
    }

    public DateMidnight getDate()
    {
        return getDateByIndex(datePager.getCurrentItem());
    }

    public boolean isTodaySelected()
    {
        return getDateByIndex(datePager.getCurrentItem()).equals(today);
    }

    public void setDate(DateMidnight date)
    {
        int ind = getIndexByDate(date);
        // Dates outside the 200-day window are clamped to its edges; for example, a date 150 days
        // ahead gives index 250, which becomes 199. The jump is not animated.
        ind = Math.max(0, Math.min(Adapter.COLLECTION_SIZE_DEF - 1, ind));
        datePager.setCurrentItem(ind, false);
    }

    public void setOnViewPagerClickListener(OnClickListener onViewPagerClickListener)
    {
        this.onViewPagerClickListener = onViewPagerClickListener;
    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener)
    {
        this.onDateChangedListener = onDateChangedListener;
    }


    private DateMidnight getDateByIndex(int ind)
    {
        // Index 100 maps to today, 99 to yesterday and 199 to 99 days ahead, so the window runs
        // from today-100 to today+99.
        return today.plusDays(ind - Adapter.COLLECTION_SIZE_DEF / 2);
    }

    private int getIndexByDate(ReadableInstant date)
    {
        // Converts the instant to its midnight first so the count is in whole days; this is the
        // inverse of getDateByIndex before clamping.
        return Days.daysBetween(today, new DateMidnight(date)).getDays() + Adapter.COLLECTION_SIZE_DEF / 2;
    }

    private class Adapter extends RecyclingPagerAdapter
    {
        private static final int COLLECTION_SIZE_DEF = 200;

        /**
         * Shared by every item view; it reports the pager itself rather than the tapped label.
         */
        private OnClickListener onItemClickListener = new OnClickListener()
        {
            @Override public void onClick(View view)
            {
                if (onViewPagerClickListener != null)
                {
                    onViewPagerClickListener.onClick(datePager);
                }
            }
        };

        @Override public View getView(int position, View convertView, ViewGroup container)
        {
            // Views created here are TextViews, so a reused one needs only its text reset.
            TextView v = (TextView) convertView;

            if (v == null)
            {
                v = new TextView(getContext());
                v.setGravity(Gravity.CENTER);
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_title));
                v.setTextColor(getResources().getColor(R.color.text_primary));
                v.setBackgroundResource(R.drawable.list_selector_holo_light);
                v.setClickable(true);
                v.setFocusable(true);
                v.setOnClickListener(onItemClickListener);
            }

            v.setText(TimeAndDistanceUtils.getDateToString(getContext(), getDateByIndex(position)));

            return v;
        }

        @Override public int getCount()
        {
            return COLLECTION_SIZE_DEF;
        }
    }


}
