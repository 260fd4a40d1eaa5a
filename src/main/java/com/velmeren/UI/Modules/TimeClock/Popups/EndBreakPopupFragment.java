/*
 * Shows a running break with its scheduled end time and the minutes spent on it so far, and offers
 * to end it. The end time is the entry's clock-in plus the department's duration; the elapsed
 * minutes are counted from the clock-in alone. Ending the break is passed to the listener, which
 * gets this fragment and can read the entry back through getBreakTimeClock. The close button only
 * dismisses the popup.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.R;

import java.util.Calendar;

public class EndBreakPopupFragment extends TimeClockPopupFragment {
    private TextView mTitleTextView;
    private TextView mSubTitleTextView;

    private DBTimeClock mBreakTimeClock;

    private EventListener mEventListener;

    /**
     * Must be set before the view is created, because invalidateView reads it without a check.
     * Before the view exists, only the field is stored.
     */
    public void setBreakTimeClock(DBTimeClock breakTimeClock) {
        mBreakTimeClock = breakTimeClock;
        invalidateView();
    }

    public DBTimeClock getBreakTimeClock() {
        return mBreakTimeClock;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleTextView = view.findViewById(R.id.title_text_view);
        mSubTitleTextView = view.findViewById(R.id.subtitle_text_view);

        view.findViewById(R.id.end_break_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener != null) {
                    // The popup does not dismiss itself here; the listener decides what happens
                    // next.
                    mEventListener.onBreakEnded(EndBreakPopupFragment.this);
                }
            }
        });

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        DBTimeClockDepartment department = mBreakTimeClock.getDepartment();
        // A missing department or a missing duration means a zero-minute break, so the end time
        // shown equals the clock-in time.
        int breakDuration = department != null && department.duration != null ? department.duration :
                0;
        Calendar cal = Calendar.getInstance();
        cal.setTime(mBreakTimeClock.timeIn);
        cal.add(Calendar.MINUTE, breakDuration);

        // Truncated to whole minutes. For example, a clock-in at 12:00 with the time now 12:07:50
        // gives 7.
        long onBreakMins = (System.currentTimeMillis() - mBreakTimeClock.timeIn.getTime()) / (60 * 1000);

        String title = getString(R.string.time_clock_break_ends, mTimeFormat.format(cal.getTime()));
        String subTitle = getString(R.string.time_clock_you_break, onBreakMins);

        mTitleTextView.setText(Html.fromHtml(title), TextView.BufferType.SPANNABLE);
        mSubTitleTextView.setText(subTitle);
    }

    public interface EventListener {
        void onBreakEnded(EndBreakPopupFragment fragment);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.popup_time_clock_break_end;
    }
}
