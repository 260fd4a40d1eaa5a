/*
 * A form row that holds a Date, shows it as text in a clickable title row, and has inline date and
 * time pickers in a container that a click expands or collapses. invalidateView pushes the value
 * into the text and both pickers, falling back to the default date and then to now through
 * getCalendar. The picker listeners write back through setValue, and setValue runs invalidateView
 * again. The mInvalidating flag makes the listeners ignore the callbacks that invalidateView
 * itself causes. A date-only row opens a DatePickerDialog instead of expanding, and expiration
 * mode shows only month and year.
 */
package com.velmeren.UI.Shared.Forms;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateFormItem extends TitleValueFormItem<Date> implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    private boolean mShowHours;
    private boolean mShowDate;
    private boolean mIsExpanded;
    private boolean mIsExpirationDate;
    /**
     * Step between selectable minutes; the minute picker holds an index, so index times step gives
     * the real minute, e.g. index 2 at step 15 is minute 30.
     */
    private int mMinutesInterval;
    /**
     * Used by getCalendar when there is no value, and stored as the value the first time an empty
     * row is expanded.
     */
    private Date mDefaultDate;

    private View mTitleValueContainer;
    private View mDateTimeContainer;

    private TextView mValueTextView;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private MaterialGlyphView mAccessoryView;

    /**
     * True while invalidateView writes into the pickers, so onDateChanged and onTimeChanged return
     * early instead of calling setValue again.
     */
    private boolean mInvalidating = false;

    /**
     * Two-digit month, a slash, then a four-digit year; used for the row text in expiration mode.
     */
    private static final DateFormat sDateFormat = new SimpleDateFormat("MM/yyyy", Locale.US);

    public DateFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DateFormItem, 0, 0);
        // The FormItem constructor runs this method before this class's field initializers, so
        // fields set here must have no initializer in their declaration, or it would overwrite
        // them.
        mMinutesInterval = 1;

        // These views must be found here because invalidateView, which runs right after
        // construction, uses them.
        mValueTextView = findViewById(R.id.valueTextView);
        mDatePicker = findViewById(R.id.date_picker);
        mTimePicker = findViewById(R.id.time_picker);
        mTitleValueContainer = findViewById(R.id.title_value_container);
        mDateTimeContainer = findViewById(R.id.date_time_container);
        mAccessoryView = findViewById(R.id.accessoryView);

        mShowHours = ta.getBoolean(R.styleable.DateFormItem_dateShowHours, true);
        mShowDate = ta.getBoolean(R.styleable.DateFormItem_dateShowDate, true);
        mIsExpirationDate = ta.getBoolean(R.styleable.DateFormItem_dateIsExpiration, false);
        mIsExpanded = ta.getBoolean(R.styleable.DateFormItem_dateIsExpanded, false);

        // Pickers save their own state instead of through the parent
        mDatePicker.setSaveFromParentEnabled(false);
        mDatePicker.setSaveEnabled(true);

        mTimePicker.setSaveFromParentEnabled(false);
        mTimePicker.setSaveEnabled(true);

        // Clicks on the title row go to onClick, which expands, collapses or opens the dialog.
        mTitleValueContainer.setOnClickListener(this);

        ta.recycle();
    }

    /**
     * Clamps to at least 1, so 0 or a negative value becomes 1 and the divisions by the interval
     * stay valid; then reconfigures the minute picker and redraws.
     */
    public void setMinutesInterval(int minutesInterval) {
        int minInterval = 1;
        mMinutesInterval = Math.max(minInterval, minutesInterval);
        invalidateMinutesInterval();
        invalidateView();
    }

    public boolean isExpirationDate() {
        return mIsExpirationDate;
    }

    public void setIsExpirationDate(boolean isExpirationDate) {
        mIsExpirationDate = isExpirationDate;
        invalidateView();
    }

    public boolean isShowHours() {
        return mShowHours;
    }

    public void setShowHours(boolean showHours) {
        mShowHours = showHours;
        invalidateView();
    }

    public boolean isShowDate() {
        return mShowDate;
    }

    public void setShowDate(boolean showDate) {
        mShowDate = showDate;
        invalidateView();
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        mIsExpanded = isExpanded;
        invalidateView();
    }

    public Date getDefaultDate() {
        return mDefaultDate;
    }

    public void setDefaultDate(Date defaultDate) {
        mDefaultDate = defaultDate;

        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // Returns early in layout-editor preview or when the views have not been looked up yet.
        if (mValueTextView == null || mValueTextView.isInEditMode()) {
            return;
        }

        mInvalidating = true;

        Calendar calendar = getCalendar();

        // Date format flags passed to LocalizationManager.formatDate
        int flags = 0;

        // Expiration mode formats year plus abbreviated month; otherwise the full date. Time is
        // added only when hours are shown outside expiration mode, e.g. date and hours shown gives
        // SHOW_YEAR, SHOW_DATE, ABBREV_MONTH and SHOW_TIME.
        if (isShowDate() || isExpirationDate()) {
            flags = isExpirationDate()
                    ? DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH
                    : DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        }
        if (isShowHours() && !isExpirationDate()) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }

        String valueStr;
        valueStr = LocalizationManager.formatDate(calendar.getTime(), flags);

        // Hides the date picker's day column through the platform "day" id and replaces the text
        // with the month/year format.
        if (isExpirationDate()) {
            int dayId = getResources().getIdentifier("day", "id", "android");
            mDatePicker.findViewById(dayId).setVisibility(GONE);
            valueStr = sDateFormat.format(calendar.getTime());
        }

        // The text stays empty while there is no value, even though the pickers show the fallback
        // date.
        mValueTextView.setText(getValue() == null ? null : valueStr);

        mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), this);

        // The listener is detached while hour and minute are set, so these writes don't call
        // onTimeChanged.
        mTimePicker.setOnTimeChangedListener(null);
        mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        // Integer division turns the minute into a picker index, e.g. minute 47 at step 15 gives
        // index 3, which is labelled 45.
        mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE) / mMinutesInterval);
        mTimePicker.setOnTimeChangedListener(this);

        mTimePicker.setVisibility(isShowHours() && !isExpirationDate() ? VISIBLE : GONE);
        mDatePicker.setVisibility(isShowDate() || isExpirationDate() ? VISIBLE : GONE);

        // Both pickers follow isInEditableState, so a read-only row shows its value but can't be
        // changed.
        mDatePicker.setEnabled(isInEditableState());
        mTimePicker.setEnabled(isInEditableState());

        invalidateExpandedState();

        mInvalidating = false;
    }

    /**
     * Shows or hides the picker container and switches the arrow glyph to match mIsExpanded.
     */
    private void invalidateExpandedState() {
        mDateTimeContainer.setVisibility(isExpanded() ? VISIBLE : GONE);
        mAccessoryView.setText(isExpanded() ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (mInvalidating) {
            return;
        }

        Calendar calendar = Calendar.getInstance();

        if (getValue() != null) {
            calendar.setTime(getValue());
        }

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DATE, dayOfMonth);

        // setValue redraws the row and notifies the listener.
        setValue(calendar.getTime());
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (mInvalidating) {
            return;
        }

        Calendar calendar = Calendar.getInstance();

        if (getValue() != null) {
            calendar.setTime(getValue());
        }

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute * mMinutesInterval);

        setValue(calendar.getTime());
    }

    @Override
    public void onClick(View v) {
        if (isShowDate() && !isShowHours() && !isExpirationDate()) {
            showCalendarPopup();
            return;
        }

        // The new state is taken from the container's actual visibility, not from the stored flag.
        mIsExpanded = !(mDateTimeContainer.getVisibility() == VISIBLE);

        if (mIsExpanded && getValue() == null && getDefaultDate() != null) {
            // Filling in the default date lets the pickers start from a real value.
            setValue(getDefaultDate());
        }

        invalidateExpandedState();

        if (mIsExpanded) {
            notifyListenerOfStartEditing();
        }
    }

    /**
     * The dialog opens on getCalendar's date. The chosen date goes through onDateChanged, so it
     * keeps the time of an existing value.
     */
    private void showCalendarPopup() {
        Calendar calendar = getCalendar();

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                DateFormItem.this.onDateChanged(datePicker, year, month, day);
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(getContext(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        dialog.show();
    }

    /**
     * The value comes first, then the default date, then DateUtil.now().
     */
    private Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();

        if (getValue() != null) {
            calendar.setTime(getValue());
        }
        else if (getDefaultDate() != null) {
            calendar.setTime(getDefaultDate());
        }
        else {
            calendar.setTime(DateUtil.now());
        }

        return calendar;
    }

    /**
     * Finds the platform "minute" NumberPicker inside the TimePicker and limits it to indexes
     * labelled by the step, e.g. step 15 gives range 0 to 3 and labels 00, 15, 30 and 45. Any
     * exception is printed and ignored.
     */
    private void invalidateMinutesInterval() {
        if (mTimePicker == null) {
            return;
        }

        try {
            int minuteId = Resources.getSystem().getIdentifier("minute", "id", "android");
            NumberPicker minutePicker = mTimePicker.findViewById(minuteId);
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(60 / mMinutesInterval -1);
            List<String> displayedValues = new ArrayList<>();
            for(int i = 0; i < 60; i+=mMinutesInterval) {
                displayedValues.add(String.format(Locale.US, "%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_date;
    }
}
