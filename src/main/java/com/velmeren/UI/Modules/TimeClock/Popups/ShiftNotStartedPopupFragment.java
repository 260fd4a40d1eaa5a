/*
 * Tells an employee that clocking in is not possible yet, either because no shift is scheduled or
 * because the earliest shift starts later. The title says how far off that shift is. The subtitle,
 * read from the current time clock settings, states how many minutes before a shift clocking in is
 * allowed. invalidateView is public so callers can refresh the popup, and it does nothing until
 * the view exists.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Locale;

public class ShiftNotStartedPopupFragment extends TimeClockPopupFragment {

    private DBEmployeeSchedule mEarliestSchedule;

    private TextView mTitleTextView;
    private TextView mSubtitleTextView;

    public void setEarliestSchedule(DBEmployeeSchedule earliestSchedule) {
        mEarliestSchedule = earliestSchedule;
        invalidateView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleTextView = view.findViewById(R.id.title_text_view);
        mSubtitleTextView = view.findViewById(R.id.subtitle_text_view);

        view.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        invalidateView();
    }

    public void invalidateView() {
        if (getView() == null) {
            return;
        }

        DBTimeClockSettings settings = DBTimeClockSettings.currentTimeClockSettings();

        String title;
        // A null schedule is treated as the no-shifts case, not as an error.
        if (mEarliestSchedule == null) {
            title = LocalizationManager.getString(R.string.time_clock_no_shifts_scheduled);
        } else {
            // Builds a phrase relative to now with a minimum resolution of one minute, so seconds
            // are never shown.
            String startsIn = DateUtils.getRelativeTimeSpanString(mEarliestSchedule.start.getTime(),
                    System.currentTimeMillis(), 60 * 1000).toString();
            title = getResources().getString(R.string.time_clock_sorry_shift_starts, startsIn);
        }

        mTitleTextView.setText(Html.fromHtml(title), TextView.BufferType.SPANNABLE);

        Spanned subtitle = null;
        // Without settings, or without a configured allowance, the subtitle is set to null and the
        // field shows nothing.
        if (settings != null && settings.allowedMinutesClockInBeforeShiftStarts != null) {
            double minutesValue = settings.allowedMinutesClockInBeforeShiftStarts.doubleValue();
            // Whole minutes are shown without a decimal part
            String format = (minutesValue % 1 == 0) ? "%.0f" : "%.1f";
            // Locale.US keeps a dot as the decimal separator. For example, 15 formats as "15" and
            // 2.5 as "2.5".
            String minutes = String.format(Locale.US, format, minutesValue);
            subtitle = Html.fromHtml(getResources().getString(R.string.time_clock_allowed_clock_in_time_before_shift, minutes));
        }

        mSubtitleTextView.setText(subtitle, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.popup_time_clock_shift_not_started;
    }
}
