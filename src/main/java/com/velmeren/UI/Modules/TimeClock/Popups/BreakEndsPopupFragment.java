/*
 * Shows a notice that a break is still running. From the break's time clock entry it works out
 * when the break ends and how many minutes are left, and puts both into a title and a subtitle.
 * setBreakTimeClock and onViewCreated both go through invalidateView, which does nothing until a
 * view exists, so the entry can be supplied before or after the view is built. The only action is
 * a confirm button that dismisses the popup.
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

public class BreakEndsPopupFragment extends TimeClockPopupFragment {
    private TextView mTitleTextView;
    private TextView mSubTitleTextView;

    private DBTimeClock mBreakTimeClock;

    /**
     * Must be set before the view is created, because invalidateView reads the entry without a
     * null check once a view exists.
     */
    public void setBreakTimeClock(DBTimeClock breakTimeClock) {
        mBreakTimeClock = breakTimeClock;
        invalidateView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleTextView = view.findViewById(R.id.title_text_view);
        mSubTitleTextView = view.findViewById(R.id.subtitle_text_view);

        view.findViewById(R.id.confirm_button).setOnClickListener(mCloseClickListener);

        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        DBTimeClockDepartment department = mBreakTimeClock.getDepartment();
        // A missing department or a missing duration counts as a zero-minute break, so the end
        // time equals the clock-in time.
        int breakDuration = department != null && department.duration != null ? department.duration : 0;
        Calendar cal = Calendar.getInstance();
        cal.setTime(mBreakTimeClock.timeIn);
        cal.add(Calendar.MINUTE, breakDuration);
        // Gives the whole minutes left, rounded up by adding one after integer division. For
        // example, an end of 12:30 with the time now 12:10:30 is 19.5 minutes, which truncates to
        // 19 and shows as 20. When the end has passed by under a minute, the division truncates
        // toward zero, so the result is 1.
        long remainingBreakDuration = (cal.getTimeInMillis() - System.currentTimeMillis()) / (60 * 1000) + 1;

        String title = getString(R.string.time_clock_sorry_break_ends, mTimeFormat.format(cal.getTime()));
        String subTitle = getString(R.string.time_clock_you_can_clock_in, remainingBreakDuration);

        mTitleTextView.setText(Html.fromHtml(title), TextView.BufferType.SPANNABLE);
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
        return R.layout.popup_time_clock_break_ends;
    }
}
