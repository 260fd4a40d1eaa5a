/*
 * Confirms that a break has started, showing its clock-in time and the time it is due to end. The
 * end time is the clock-in plus the department's duration in minutes. setStartedBreak and
 * onViewCreated both redraw through invalidateView, which waits until a view exists. The confirm
 * and close buttons both only dismiss the popup.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.R;

import java.util.Calendar;

public class StartedBreakPopupFragment extends TimeClockPopupFragment {
    private TextView mTitleTextView;
    private TextView mSubTitleTextView;

    private DBTimeClock mStartedBreak;

    /**
     * Must be set before the view is created, because invalidateView reads the entry and its
     * department without checks.
     */
    public void setStartedBreak(DBTimeClock startedBreak) {
        mStartedBreak = startedBreak;
        invalidateView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleTextView = view.findViewById(R.id.title_text_view);
        mSubTitleTextView = view.findViewById(R.id.subtitle_text_view);

        view.findViewById(R.id.confirm_button).setOnClickListener(mCloseClickListener);
        view.findViewById(R.id.close_button).setOnClickListener(mCloseClickListener);

        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        String title = getString(R.string.time_clock_your_break_started_at,
                mTimeFormat.format(mStartedBreak.timeIn));

        DBTimeClockDepartment department = mStartedBreak.getDepartment();
        Calendar cal = Calendar.getInstance();
        cal.setTime(mStartedBreak.timeIn);
        // A null duration is treated as zero, so the end time equals the start. For example, a
        // start of 01:15 PM with a 15-minute duration shows 01:30 PM.
        cal.add(Calendar.MINUTE, department.duration == null ? 0 : department.duration);

        String subTitle = getString(R.string.time_clock_your_break_will_end_at,
                mTimeFormat.format(cal.getTime()));


        mTitleTextView.setText(title);
        mSubTitleTextView.setText(subTitle);
    }

    private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.popup_time_clock_break_started;
    }
}
