/*
 * Draws a scrollable calendar grid in which each visible day is split into one column per section,
 * and reports taps, double taps and event drags to listeners. Setters store values and call
 * invalidate. onDraw then recomputes the time column width, clips to the grid area, paints
 * schedules, grid, events and the now line, and finally draws the time column and header on top.
 * Geometry helpers turn the OverScroller's offsets into pixel positions and back. Drawing fills
 * mEventRects, which the touch handlers use for hit tests, and a long press starts a drag that
 * onTouchEvent follows until the finger lifts.
 */
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A day/week calendar: a column per visible day and section (e.g. per employee), the hours from
 * top to bottom in time slots, the sections' working schedules as white blocks on grey, and the
 * events drawn through an EventAdapter's views. Scrolls both ways; a tap on an event or a section
 * header, a double tap on empty time and a long-press drag of an event are reported to listeners.
 */
public class WeekView extends View {
    /**
     * Formats the day headers when no DateTimeInterpreter is set.
     */
    public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
    public static final SimpleDateFormat DEFAULT_24H_TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final SimpleDateFormat DEFAULT_12H_TIME_FORMAT = new SimpleDateFormat("hh:mm a", Locale.getDefault());

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewDoubleTapListener {
        void onEmptyViewDoubleTap(int sectionId, Calendar date);
    }

    public interface SectionHeaderClickListener {
        void onSectionHeaderClicked(int sectionId);
    }

    public interface EventDropListener {
        void onEventDrop(WeekViewEvent event, int newSectionId, Calendar newStartDate);
    }

    /** Makes the view of an event from a layout resource and fills it for the event. */
    public abstract static class EventAdapter {
        private final Context mContext;
        private final int mResource;

        public EventAdapter(Context context, int resource) {
            mContext = context;
            mResource = resource;
        }

        /**
         * Inflated with no parent, so the layout params of the resource's root view are not
         * applied.
         */
        View newView() {
            return LayoutInflater.from(mContext).inflate(mResource, null, false);
        }

        public abstract void bindView(View view, WeekViewEvent event);
    }

    /**
     * Section id reported for every column when no sections are set.
     */
    private static final int NO_SECTION = -1;

    private final Paint mHeaderBackgroundPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final Paint mDividerPaint = new Paint();
    private final Paint mNonWorkingPaint = new Paint();
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNowLinePaint = new Paint();
    private final Paint mAvatarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float mDensity;
    /**
     * Sizes are given in dp and converted to pixels, e.g. at density 2 rows are 80 px tall and
     * columns are at least 280 px wide.
     */
    private final float mRowHeight;
    private final float mMinColumnWidth;
    private final float mPadding;
    /**
     * Recomputed on every onDraw from the widest time label, so geometry that depends on it is
     * only correct after the first draw.
     */
    private float mTimeColumnWidth;

    /**
     * Height of one time slot in pixels; together with mTimeSlotInterval it sets the pixels per
     * hour.
     */
    private int mTimeSlotHeight;
    private int mTimeSlotInterval = 30;
    /**
     * Number of equal parts each slot is split into by lighter lines; 1 draws no divider lines.
     */
    private int mTimeSlotDividers = 1;
    /**
     * Visible hour range, which may be fractional, e.g. 8.5 starts the grid at 8:30.
     */
    private float mMinHour = 0;
    private float mMaxHour = 24;
    private int mNumberOfVisibleDays = 1;
    private Calendar mMinDate;
    private Calendar mMaxDate;
    private boolean mShowNowLine;

    /**
     * Events to lay out; getEvents hands out this same list.
     */
    private List<WeekViewEvent> mEvents = new ArrayList<>();
    private List<WeekViewEvent> mScheduleEvents = new ArrayList<>();
    private List<SectionObject> mSections = new ArrayList<>();
    private EventAdapter mEventAdapter;
    private DateTimeInterpreter mDateTimeInterpreter;
    /**
     * Adapter views keyed by event identity, so two equal but distinct events get separate views.
     * The cache is cleared when the events or the adapter change.
     */
    private final Map<WeekViewEvent, View> mEventViews = new IdentityHashMap<>();
    /**
     * Screen rectangles from the last draw, keyed by identity. The touch handlers hit-test against
     * these, so they reflect the layout as of the latest onDraw.
     */
    private final Map<WeekViewEvent, RectF> mEventRects = new IdentityHashMap<>();

    private EventClickListener mEventClickListener;
    private EmptyViewDoubleTapListener mEmptyViewDoubleTapListener;
    private SectionHeaderClickListener mSectionHeaderClickListener;
    private EventDropListener mEventDropListener;

    private final OverScroller mScroller;
    private final GestureDetector mGestureDetector;
    /**
     * Event being dragged after a long press; mDragRect is its moving preview and mLastTouchX/Y is
     * the last finger point used to offset it.
     */
    private WeekViewEvent mDraggedEvent;
    private RectF mDragRect;
    private float mLastTouchX;
    private float mLastTouchY;

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mRowHeight = 40 * mDensity;
        mMinColumnWidth = 140 * mDensity;
        mPadding = 6 * mDensity;
        // The slot height is kept as whole pixels.
        mTimeSlotHeight = Math.round(50 * mDensity);

        mHeaderBackgroundPaint.setColor(Color.rgb(0xF5, 0xF5, 0xF5));
        mTextPaint.setColor(Color.rgb(0x42, 0x42, 0x42));
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mLinePaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        mLinePaint.setStrokeWidth(Math.max(1, mDensity));
        mDividerPaint.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
        mNonWorkingPaint.setColor(Color.rgb(0xE8, 0xE8, 0xE8));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * mDensity);
        mNowLinePaint.setColor(Color.RED);
        mNowLinePaint.setStrokeWidth(2 * mDensity);

        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    // region settings

    public void setEventAdapter(EventAdapter eventAdapter) {
        mEventAdapter = eventAdapter;
        // Cached views came from the previous adapter, so all of them are dropped.
        invalidateEventViews();
    }

    public void setDateTimeInterpreter(DateTimeInterpreter dateTimeInterpreter) {
        mDateTimeInterpreter = dateTimeInterpreter;
        invalidate();
    }

    public void setShowNowLine(boolean showNowLine) {
        mShowNowLine = showNowLine;
        invalidate();
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setEmptyViewDoubleTapListener(EmptyViewDoubleTapListener listener) {
        mEmptyViewDoubleTapListener = listener;
    }

    public void setSectionHeaderClickListener(SectionHeaderClickListener listener) {
        mSectionHeaderClickListener = listener;
    }

    public void setEventDropListener(EventDropListener listener) {
        mEventDropListener = listener;
    }

    public void setTimeSlotHeight(int timeSlotHeight) {
        mTimeSlotHeight = Math.max(1, timeSlotHeight);
        invalidate();
    }

    public void setTimeSlotInterval(int minutes) {
        // Kept at least one minute because hourHeight and timeAt divide by it.
        mTimeSlotInterval = Math.max(1, minutes);
        invalidate();
    }

    public void setTimeSlotDividers(int dividers) {
        // Kept at least 1 because drawGrid divides the slot height by it.
        mTimeSlotDividers = Math.max(1, dividers);
        invalidate();
    }

    public void setHoursToShow(float minHour, float maxHour) {
        mMinHour = Math.max(0, minHour);
        // The end is kept at least one hour past the start, so e.g. (8, 6) shows 8 to 9.
        mMaxHour = Math.max(mMinHour + 1, Math.min(24, maxHour));
        invalidate();
    }

    public int getNumberOfVisibleDays() {
        return mNumberOfVisibleDays;
    }

    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        // Kept at least one day so that columnCount stays positive for the division in
        // columnWidth.
        mNumberOfVisibleDays = Math.max(1, numberOfVisibleDays);
        invalidate();
    }

    public Calendar getMinDate() {
        return mMinDate;
    }

    public void setMinDate(Calendar minDate) {
        mMinDate = minDate;
        invalidate();
    }

    public Calendar getMaxDate() {
        return mMaxDate;
    }

    public void setMaxDate(Calendar maxDate) {
        mMaxDate = maxDate;
        invalidate();
    }

    // endregion

    // region data

    public List<WeekViewEvent> getEvents() {
        return mEvents;
    }

    public void setEvents(List<WeekViewEvent> events) {
        // A copy is stored, so later changes to the caller's list are not seen. Cached views are
        // dropped so that every event is bound again at the next draw.
        mEvents = events != null ? new ArrayList<>(events) : new ArrayList<WeekViewEvent>();
        mEventViews.clear();
        invalidate();
    }

    public WeekViewEvent getEventById(long id) {
        for (WeekViewEvent event : mEvents) {
            if (event.getId() == id) {
                return event;
            }
        }
        return null;
    }

    public List<WeekViewEvent> getScheduleEvents() {
        return mScheduleEvents;
    }

    public void setSchedules(List<? extends WeekViewEvent> schedules) {
        // Stored as a copy; a null list means no schedules, which turns off the non-working
        // shading in drawSchedules.
        mScheduleEvents = schedules != null ? new ArrayList<WeekViewEvent>(schedules) : new ArrayList<WeekViewEvent>();
        invalidate();
    }

    public List<SectionObject> getSections() {
        return mSections;
    }

    public void setSections(List<SectionObject> sections) {
        // Stored as a copy; an empty list makes each day a single column with no section header
        // row.
        mSections = sections != null ? new ArrayList<>(sections) : new ArrayList<SectionObject>();
        invalidate();
    }

    public SectionObject getSectionById(int sectionId) {
        for (SectionObject section : mSections) {
            if (section.getId() == sectionId) {
                return section;
            }
        }
        return null;
    }

    /** The event's view is made and bound again when it is next drawn. */
    public void invalidateEventView(WeekViewEvent event) {
        // Keys compare by identity, so the exact event object that was drawn must be passed.
        mEventViews.remove(event);
        invalidate();
    }

    public void invalidateEventViews() {
        mEventViews.clear();
        invalidate();
    }

    // endregion

    // region scrolling

    public OverScroller getScroller() {
        return mScroller;
    }

    public void stopScrolling() {
        mScroller.forceFinished(true);
    }

    public void goToHour(double hour) {
        // The offset is the pixel distance below mMinHour, e.g. hour 9 with mMinHour 7 at 100 px
        // per hour gives y 200. Values past the bottom are clamped later by scrollY.
        setScrollPosition(mScroller.getCurrX(), Math.round((float) ((hour - mMinHour) * hourHeight())));
    }

    public void goToCurrentTime() {
        Calendar now = Calendar.getInstance();
        // Minutes become a fraction of an hour, e.g. 14:45 gives 14.75.
        goToHour(now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0);
    }

    public void scrollToSection(int sectionId) {
        int index = sectionIndex(sectionId);
        if (index >= 0) {
            // Moves to the section's column in the first visible day. With no sections, index 0
            // scrolls back to the start.
            setScrollPosition(Math.round(index * columnWidth()), mScroller.getCurrY());
        }
    }

    private void setScrollPosition(int x, int y) {
        // Jumps without animation. forceFinished stops any fling, a zero-length startScroll sets
        // the target, and abortAnimation moves the current position to it, so getCurrX/getCurrY
        // return the new values at once.
        mScroller.forceFinished(true);
        mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(),
                x - mScroller.getCurrX(), y - mScroller.getCurrY(), 0);
        mScroller.abortAnimation();
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While a fling runs, each frame advances the scroller and asks for another draw; onDraw
        // reads the position through scrollX and scrollY.
        if (mScroller.computeScrollOffset()) {
            postInvalidateOnAnimation();
        }
    }

    private float scrollX() {
        // Clamped on every read because startScroll does not bound the position, and the maximum
        // changes with view size, column count or hour range.
        return Math.max(0, Math.min(maxScrollX(), mScroller.getCurrX()));
    }

    private float scrollY() {
        return Math.max(0, Math.min(maxScrollY(), mScroller.getCurrY()));
    }

    private int maxScrollX() {
        // The total column width beyond what fits right of the time column, or 0 when everything
        // fits. E.g. 6 columns of 280 px in a 1080 px view with a 120 px time column give 1680 -
        // 960 = 720.
        return (int) Math.max(0, columnCount() * columnWidth() - (getWidth() - mTimeColumnWidth));
    }

    private int maxScrollY() {
        // The same for the hour range against the height below the header.
        return (int) Math.max(0, (mMaxHour - mMinHour) * hourHeight() - (getHeight() - headerHeight()));
    }

    // endregion

    // region geometry

    private int sectionsPerDay() {
        // Without sections each day still has one column.
        return Math.max(1, mSections.size());
    }

    private int columnCount() {
        return mNumberOfVisibleDays * sectionsPerDay();
    }

    private float columnWidth() {
        float available = getWidth() - mTimeColumnWidth;
        // Columns share the width evenly but never shrink below mMinColumnWidth; when the view is
        // too narrow it scrolls horizontally instead.
        return Math.max(mMinColumnWidth, available / columnCount());
    }

    private float hourHeight() {
        // E.g. 100 px slots of 30 minutes give 200 px per hour.
        return mTimeSlotHeight * 60f / mTimeSlotInterval;
    }

    private boolean showsDayRow() {
        // The date row is hidden only for a single day with sections, where the section row alone
        // labels the columns.
        return mNumberOfVisibleDays > 1 || mSections.isEmpty();
    }

    private float headerHeight() {
        // E.g. with 40 px rows: two days with sections give 40 + 60 = 100, one day with sections
        // gives 60, and no sections gives 40.
        return (showsDayRow() ? mRowHeight : 0) + (mSections.isEmpty() ? 0 : mRowHeight * 1.5f);
    }

    private float columnLeft(int column) {
        return mTimeColumnWidth - scrollX() + column * columnWidth();
    }

    private float yForHour(float hour) {
        return headerHeight() - scrollY() + (hour - mMinHour) * hourHeight();
    }

    private static float hourOf(Calendar time) {
        // E.g. 9:30:00 gives 9.5.
        return time.get(Calendar.HOUR_OF_DAY) + time.get(Calendar.MINUTE) / 60f + time.get(Calendar.SECOND) / 3600f;
    }

    private Calendar dayAt(int dayIndex) {
        // Day 0 is mMinDate, or today when it is unset, truncated to midnight. The clone leaves
        // the stored Calendar unchanged, and the days do not depend on scrolling.
        Calendar day = (Calendar) (mMinDate != null ? mMinDate : Calendar.getInstance()).clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, dayIndex);
        return day;
    }

    /** The visible day that holds the time, or -1. */
    private int dayIndex(Calendar time) {
        // Compares calendar dates only, so any time of that day matches.
        for (int day = 0; day < mNumberOfVisibleDays; day++) {
            Calendar start = dayAt(day);
            if (start.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                    && start.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)) {
                return day;
            }
        }
        return -1;
    }

    private int sectionIndex(int sectionId) {
        if (mSections.isEmpty()) {
            // With no sections every event goes to its day's single column, whatever its section
            // id.
            return 0;
        }
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.get(i).getId() == sectionId) {
                return i;
            }
        }
        // An unknown id gives -1, so such events are not drawn.
        return -1;
    }

    private int columnOf(WeekViewEvent event) {
        // Events missing a start or an end are never placed, which also keeps null times out of
        // the sort in layoutColumn.
        if (event.getStartTime() == null || event.getEndTime() == null) {
            return -1;
        }
        int day = dayIndex(event.getStartTime());
        int section = sectionIndex(event.getSectionId());
        // Columns run day by day, with sections inside each day: day 1 and section index 2 of 3
        // give 1 * 3 + 2 = 5. The column comes from the start day only.
        return day < 0 || section < 0 ? -1 : day * sectionsPerDay() + section;
    }

    private int sectionIdOfColumn(int column) {
        // The section part of columnOf reversed: with 3 sections, column 5 is index 5 % 3 = 2.
        return mSections.isEmpty() ? NO_SECTION : mSections.get(column % sectionsPerDay()).getId();
    }

    /** The column under x, or -1. */
    private int columnAt(float x) {
        if (x < mTimeColumnWidth) {
            return -1;
        }
        // The horizontal scroll is added to turn screen x into content x. The check above keeps
        // the value non-negative before the cast truncates it.
        int column = (int) ((x - mTimeColumnWidth + scrollX()) / columnWidth());
        return column < columnCount() ? column : -1;
    }

    /** The time at y in the day of the column, rounded down to its time slot. */
    private Calendar timeAt(int column, float y) {
        // E.g. hour 9.7 with 30-minute slots: 582 minutes / 30 = 19.4, floored to 19, so 570
        // minutes, which is 9:30.
        float hour = mMinHour + (y - headerHeight() + scrollY()) / hourHeight();
        int minutes = (int) Math.floor(hour * 60 / mTimeSlotInterval) * mTimeSlotInterval;
        // Clamped to the shown range with room for one slot: with hours 0 to 24 and 30 minutes, at
        // most 1410, which is 23:30.
        minutes = Math.max((int) (mMinHour * 60), Math.min((int) (mMaxHour * 60) - mTimeSlotInterval, minutes));
        // The day comes from the column, and the minutes are added to midnight of that day.
        Calendar time = dayAt(column / sectionsPerDay());
        time.add(Calendar.MINUTE, minutes);
        return time;
    }

    // endregion

    // region drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        String widest = timeLabel(12, 59);
        // The label for 12:59 serves as the widest sample, and a fallback string is measured if
        // the interpreter returns null. This width must be set before any geometry below is used.
        mTimeColumnWidth = mTextPaint.measureText(widest == null ? "00:00 PM" : widest) + 2 * mPadding;

        float headerHeight = headerHeight();
        canvas.save();
        // Grid content is clipped to the area right of the time column and below the header, so
        // scrolled parts slide under them; those two are painted afterwards on top.
        canvas.clipRect(mTimeColumnWidth, headerHeight, getWidth(), getHeight());
        // The paint order sets the stacking: schedule blocks under grid lines, events over both,
        // then the now line and the drag preview on top.
        drawSchedules(canvas);
        drawGrid(canvas);
        drawEvents(canvas);
        drawNowLine(canvas);
        if (mDraggedEvent != null && mDragRect != null) {
            // The preview at the finger's current position is drawn more opaque than the faded
            // original, which drawEvents leaves in place.
            drawEvent(canvas, mDraggedEvent, mDragRect, 0xB0);
        }
        canvas.restore();

        drawTimeColumn(canvas, headerHeight);
        drawHeader(canvas, headerHeight);
    }

    private String timeLabel(int hour, int minutes) {
        // Without an interpreter the label is zero-padded 24-hour text such as 09:30.
        return mDateTimeInterpreter != null ? mDateTimeInterpreter.interpretTime(hour, minutes)
                : String.format(Locale.getDefault(), "%02d:%02d", hour, minutes);
    }

    private void drawSchedules(Canvas canvas) {
        if (mScheduleEvents.isEmpty()) {
            return;
        }
        // Every column is first painted in the non-working colour over the whole hour range; each
        // schedule then paints its own span in its colour on top.
        float top = yForHour(mMinHour);
        float bottom = yForHour(mMaxHour);
        for (int column = 0; column < columnCount(); column++) {
            float left = columnLeft(column);
            canvas.drawRect(left, top, left + columnWidth(), bottom, mNonWorkingPaint);
        }
        for (WeekViewEvent schedule : mScheduleEvents) {
            // Schedules outside the visible days or with an unknown section are skipped.
            int column = columnOf(schedule);
            if (column < 0) {
                continue;
            }
            float left = columnLeft(column);
            mFillPaint.setColor(schedule.getColor());
            canvas.drawRect(left, yForHour(hourOf(schedule.getStartTime())), left + columnWidth(),
                    yForHour(endHourOf(schedule)), mFillPaint);
        }
    }

    /** The end as an hour of the start's day: an event that ends on a later day ends at 24. */
    private static float endHourOf(WeekViewEvent event) {
        Calendar start = event.getStartTime();
        Calendar end = event.getEndTime();
        boolean sameDay = start.get(Calendar.YEAR) == end.get(Calendar.YEAR)
                && start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR);
        // E.g. an event from 22:00 to 02:00 the next day is drawn from 22 to 24 in its start
        // column.
        return sameDay ? hourOf(end) : 24f;
    }

    private void drawGrid(Canvas canvas) {
        float slotHeight = mTimeSlotHeight;
        float top = yForHour(mMinHour);
        // E.g. hours 0 to 24 in 30-minute slots give 48 slots, and ceil keeps a partial last slot.
        // The loop draws slots + 1 lines so the bottom edge is closed.
        int slots = (int) Math.ceil((mMaxHour - mMinHour) * 60 / mTimeSlotInterval);
        for (int slot = 0; slot <= slots; slot++) {
            float y = top + slot * slotHeight;
            canvas.drawLine(mTimeColumnWidth, y, getWidth(), y, mLinePaint);
            // Dividers split each slot evenly, e.g. 3 give lines at 1/3 and 2/3. None are drawn
            // below the last slot line.
            for (int divider = 1; divider < mTimeSlotDividers && slot < slots; divider++) {
                float dividerY = y + slotHeight * divider / mTimeSlotDividers;
                canvas.drawLine(mTimeColumnWidth, dividerY, getWidth(), dividerY, mDividerPaint);
            }
        }
        // columnCount + 1 lines, so the last column also gets a right edge.
        for (int column = 0; column <= columnCount(); column++) {
            float x = columnLeft(column);
            canvas.drawLine(x, headerHeight(), x, getHeight(), mLinePaint);
        }
    }

    private void drawEvents(Canvas canvas) {
        // Rebuilt on every draw so hit tests follow the current scroll and layout; events that are
        // not placed have no rect and cannot be tapped.
        mEventRects.clear();
        // Events are grouped by column, so overlaps are only resolved among events that share a
        // day and a section.
        Map<Integer, List<WeekViewEvent>> columns = new HashMap<>();
        for (WeekViewEvent event : mEvents) {
            int column = columnOf(event);
            if (column >= 0) {
                List<WeekViewEvent> list = columns.get(column);
                if (list == null) {
                    list = new ArrayList<>();
                    columns.put(column, list);
                }
                list.add(event);
            }
        }
        for (Map.Entry<Integer, List<WeekViewEvent>> entry : columns.entrySet()) {
            layoutColumn(entry.getKey(), entry.getValue());
        }
        // Drawing follows mEvents order, so later events paint over earlier ones, and eventAt
        // searches from the end to match. The dragged event stays in place but faded.
        for (WeekViewEvent event : mEvents) {
            RectF rect = mEventRects.get(event);
            if (rect != null) {
                drawEvent(canvas, event, rect, event == mDraggedEvent ? 0x50 : 0xFF);
            }
        }
    }

    /** Overlapping events share the column width side by side, each in the first free lane. */
    private void layoutColumn(int column, List<WeekViewEvent> events) {
        // Sorting by start lets a single pass build the clusters; it reorders only the list built
        // in drawEvents.
        Collections.sort(events, (a, b) -> a.getStartTime().compareTo(b.getStartTime()));
        List<WeekViewEvent> cluster = new ArrayList<>();
        List<Integer> lanes = new ArrayList<>();
        List<Long> laneEnds = new ArrayList<>();
        // A cluster is a run of events linked by overlap. It ends once an event starts at or after
        // the latest end seen so far.
        long clusterEnd = Long.MIN_VALUE;
        for (WeekViewEvent event : events) {
            long start = event.getStartTime().getTimeInMillis();
            // An event starting at or after clusterEnd overlaps nothing in the cluster, so the
            // cluster is placed with its lane count and then restarted.
            if (start >= clusterEnd && !cluster.isEmpty()) {
                placeCluster(column, cluster, lanes, laneEnds.size());
                cluster.clear();
                lanes.clear();
                laneEnds.clear();
            }
            // E.g. 9-11, 10-12 and 11-13: the first takes lane 0 and the second lane 1. The third
            // reuses lane 0, since 11 is not before 11, and stays in the cluster because 11 < 12,
            // so all three get half the width.
            int lane = 0;
            // Finds the first lane whose last event ends by this start; an event ending exactly
            // when another starts frees its lane.
            while (lane < laneEnds.size() && laneEnds.get(lane) > start) {
                lane++;
            }
            long end = event.getEndTime().getTimeInMillis();
            // When no lane is free, a new one is opened, which narrows every event in the cluster.
            if (lane == laneEnds.size()) {
                laneEnds.add(end);
            } else {
                laneEnds.set(lane, end);
            }
            cluster.add(event);
            lanes.add(lane);
            // The first event of a fresh cluster sets the end outright, replacing the stale value
            // or Long.MIN_VALUE.
            clusterEnd = cluster.size() == 1 ? end : Math.max(clusterEnd, end);
        }
        if (!cluster.isEmpty()) {
            placeCluster(column, cluster, lanes, laneEnds.size());
        }
    }

    private void placeCluster(int column, List<WeekViewEvent> cluster, List<Integer> lanes, int laneCount) {
        // Every event in a cluster gets the same width, even one that overlaps fewer events than
        // the cluster's lane count.
        float laneWidth = columnWidth() / laneCount;
        float left = columnLeft(column);
        for (int i = 0; i < cluster.size(); i++) {
            WeekViewEvent event = cluster.get(i);
            float eventLeft = left + lanes.get(i) * laneWidth;
            float top = yForHour(hourOf(event.getStartTime()));
            // A minimum height of 4 dp keeps very short events visible and tappable.
            float bottom = Math.max(top + mDensity * 4, yForHour(endHourOf(event)));
            // The 1 px inset leaves a gap between neighbouring events.
            mEventRects.put(event, new RectF(eventLeft + 1, top + 1, eventLeft + laneWidth - 1, bottom - 1));
        }
    }

    private void drawEvent(Canvas canvas, WeekViewEvent event, RectF rect, int alpha) {
        // Rounded to whole pixels and kept at least 1, since the view is measured to exactly this
        // size.
        int width = Math.max(1, Math.round(rect.width()));
        int height = Math.max(1, Math.round(rect.height()));
        View view = mEventAdapter != null ? eventView(event) : null;
        if (view != null) {
            // The adapter view is measured and laid out at the event's size on every draw, then
            // drawn at the origin of a canvas translated to the rect.
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
            int saveCount = canvas.save();
            canvas.translate(rect.left, rect.top);
            canvas.clipRect(0, 0, width, height);
            // The layer applies the transparency to the whole view; restoreToCount below pops it
            // together with the translate and the clip.
            if (alpha < 0xFF) {
                canvas.saveLayerAlpha(0, 0, width, height, alpha);
            }
            view.draw(canvas);
            canvas.restoreToCount(saveCount);
            return;
        }
        // Without an adapter a plain block is drawn, and a transparent colour becomes light grey
        // so the event stays visible. setAlpha comes after setColor, which would otherwise reset
        // it.
        mFillPaint.setColor(event.getColor() == Color.TRANSPARENT ? Color.LTGRAY : event.getColor());
        mFillPaint.setAlpha(alpha);
        canvas.drawRect(rect, mFillPaint);
        mBorderPaint.setColor(event.getBorderColor());
        canvas.drawRect(rect, mBorderPaint);
        if (event.getName() != null) {
            canvas.save();
            canvas.clipRect(rect);
            // ascent is negative, so subtracting it puts the top of the text mPadding below the
            // top of the rect.
            canvas.drawText(event.getName(), rect.left + mPadding, rect.top + mPadding - mTextPaint.ascent(), mTextPaint);
            canvas.restore();
        }
    }

    private View eventView(WeekViewEvent event) {
        // A view is made and bound once per event and then reused, so bindView is not called again
        // until the event's view is invalidated.
        View view = mEventViews.get(event);
        if (view == null) {
            view = mEventAdapter.newView();
            mEventAdapter.bindView(view, event);
            mEventViews.put(event, view);
        }
        return view;
    }

    private void drawNowLine(Canvas canvas) {
        if (!mShowNowLine) {
            return;
        }
        Calendar now = Calendar.getInstance();
        // Nothing is drawn when today is not one of the visible days.
        int day = dayIndex(now);
        if (day < 0) {
            return;
        }
        float y = yForHour(hourOf(now));
        float left = columnLeft(day * sectionsPerDay());
        // The line spans all section columns of today.
        canvas.drawLine(left, y, left + sectionsPerDay() * columnWidth(), y, mNowLinePaint);
    }

    private void drawTimeColumn(Canvas canvas, float headerHeight) {
        canvas.save();
        canvas.clipRect(0, headerHeight, mTimeColumnWidth, getHeight());
        canvas.drawRect(0, headerHeight, mTimeColumnWidth, getHeight(), mHeaderBackgroundPaint);
        // One label per slot start, e.g. mMinHour 8.5 with 30 minutes gives 510 minutes first, so
        // the second label reads 9:00.
        int slots = (int) Math.ceil((mMaxHour - mMinHour) * 60 / mTimeSlotInterval);
        float top = yForHour(mMinHour);
        int firstMinute = (int) (mMinHour * 60);
        for (int slot = 0; slot < slots; slot++) {
            int minute = firstMinute + slot * mTimeSlotInterval;
            String label = timeLabel(minute / 60, minute % 60);
            float y = top + slot * mTimeSlotHeight;
            // Same baseline offset as the event names; a null label is drawn as empty text.
            canvas.drawText(label == null ? "" : label, mPadding, y + mPadding - mTextPaint.ascent(), mTextPaint);
        }
        canvas.restore();
    }

    private void drawHeader(Canvas canvas, float headerHeight) {
        // The background spans the full width to cover the corner above the time column; the clip
        // that follows keeps the headers out of that corner.
        canvas.drawRect(0, 0, getWidth(), headerHeight, mHeaderBackgroundPaint);
        canvas.save();
        canvas.clipRect(mTimeColumnWidth, 0, getWidth(), headerHeight);
        // Each date label is centred over all the section columns of its day.
        float dayWidth = sectionsPerDay() * columnWidth();
        float sectionTop = 0;
        if (showsDayRow()) {
            for (int day = 0; day < mNumberOfVisibleDays; day++) {
                Calendar date = dayAt(day);
                String label = mDateTimeInterpreter != null ? mDateTimeInterpreter.interpretDate(date)
                        : DEFAULT_DATE_FORMAT.format(date.getTime());
                float left = columnLeft(day * sectionsPerDay());
                drawCenteredText(canvas, label, left, left + dayWidth, mRowHeight / 2);
            }
            sectionTop = mRowHeight;
        }
        // Section headers repeat for every day, in the same order as the columns.
        for (int column = 0; column < columnCount() && !mSections.isEmpty(); column++) {
            SectionObject section = mSections.get(column % sectionsPerDay());
            float left = columnLeft(column);
            // Only the first day's section columns record their x, stored without the scroll
            // offset, which is mTimeColumnWidth + column * columnWidth.
            if (column < sectionsPerDay()) {
                section.setStartX(left + scrollX());
            }
            drawSection(canvas, section, left, sectionTop);
        }
        canvas.drawLine(0, headerHeight, getWidth(), headerHeight, mLinePaint);
        canvas.restore();
    }

    private void drawSection(Canvas canvas, SectionObject section, float left, float top) {
        float height = mRowHeight * 1.5f;
        float textLeft = left + mPadding;
        Bitmap bitmap = section.getBitmap();
        if (bitmap != null) {
            // The avatar fills a square of the row height minus padding. Scaling by the shorter
            // bitmap side makes the bitmap cover that square, so the circle shows its top-left
            // part.
            float size = height - 2 * mPadding;
            float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(textLeft, top + mPadding);
            shader.setLocalMatrix(matrix);
            mAvatarPaint.setShader(shader);
            canvas.drawCircle(textLeft + size / 2, top + mPadding + size / 2, size / 2, mAvatarPaint);
            // The title moves to the right of the avatar.
            textLeft += size + mPadding;
        }
        String title = section.getTitle() == null ? "" : section.getTitle();
        canvas.save();
        canvas.clipRect(left, top, left + columnWidth(), top + height);
        // Vertically centred: half the sum of descent and ascent is the offset from the baseline
        // to the middle of the text.
        canvas.drawText(title, textLeft, top + height / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        canvas.restore();
    }

    private void drawCenteredText(Canvas canvas, String text, float left, float right, float centerY) {
        if (text == null) {
            return;
        }
        float x = (left + right) / 2 - mTextPaint.measureText(text) / 2;
        // Text wider than the day never starts left of left + mPadding.
        canvas.drawText(text, Math.max(left + mPadding, x), centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }

    // endregion

    // region touch

    private WeekViewEvent eventAt(float x, float y) {
        // Searches from the end so the topmost drawn event wins.
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            RectF rect = mEventRects.get(mEvents.get(i));
            if (rect != null && rect.contains(x, y)) {
                return mEvents.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During a drag the gesture detector is bypassed, so no scroll or tap happens until the
        // finger lifts; every action is consumed.
        if (mDraggedEvent != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // The preview moves by the finger's change since the last event, which keeps
                    // the grab point under the finger.
                    mDragRect.offset(event.getX() - mLastTouchX, event.getY() - mLastTouchY);
                    mLastTouchX = event.getX();
                    mLastTouchY = event.getY();
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    dropDraggedEvent();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag reports nothing.
                    mDraggedEvent = null;
                    invalidate();
                    return true;
                default:
                    return true;
            }
        }
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** The drop goes to the column under the event's middle, at the slot under its top. */
    private void dropDraggedEvent() {
        // mDraggedEvent is cleared before the listener runs, so the next draw shows neither the
        // preview nor the faded original.
        WeekViewEvent event = mDraggedEvent;
        mDraggedEvent = null;
        // The column is taken from the preview's horizontal middle and the time from its top,
        // rounded down to a slot.
        int column = columnAt(mDragRect.centerX());
        if (column >= 0 && mEventDropListener != null) {
            mEventDropListener.onEventDrop(event, sectionIdOfColumn(column), timeAt(column, mDragRect.top));
        }
        invalidate();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling on touch down; returning true is needed for the detector to
            // report the gestures that follow.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the last move reversed, so adding them scrolls the
            // content with the finger; the sum is clamped to the scroll range.
            setScrollPosition(Math.round(Math.max(0, Math.min(maxScrollX(), scrollX() + distanceX))),
                    Math.round(Math.max(0, Math.min(maxScrollY(), scrollY() + distanceY))));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mScroller.forceFinished(true);
            // The velocities are negated because the scroll offset grows opposite to finger
            // motion; computeScroll then drives the animation.
            mScroller.fling((int) scrollX(), (int) scrollY(), (int) -velocityX, (int) -velocityY,
                    0, maxScrollX(), 0, maxScrollY());
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Uses the confirmed tap so that a double tap is not also reported as a single tap.
            float headerHeight = headerHeight();
            if (e.getY() < headerHeight) {
                int column = columnAt(e.getX());
                float sectionTop = showsDayRow() ? mRowHeight : 0;
                // Only taps in the section row, below the date row when it is shown, report a
                // section.
                if (column >= 0 && !mSections.isEmpty() && e.getY() >= sectionTop && mSectionHeaderClickListener != null) {
                    mSectionHeaderClickListener.onSectionHeaderClicked(sectionIdOfColumn(column));
                }
                return true;
            }
            WeekViewEvent event = eventAt(e.getX(), e.getY());
            if (event != null && mEventClickListener != null) {
                // A copy of the rect is passed, so the listener cannot change the stored one.
                mEventClickListener.onEventClick(event, new RectF(mEventRects.get(event)));
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps on the header or on an event are consumed but not reported.
            if (e.getY() < headerHeight() || eventAt(e.getX(), e.getY()) != null) {
                return true;
            }
            int column = columnAt(e.getX());
            if (column >= 0 && mEmptyViewDoubleTapListener != null) {
                mEmptyViewDoubleTapListener.onEmptyViewDoubleTap(sectionIdOfColumn(column), timeAt(column, e.getY()));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            WeekViewEvent event = eventAt(e.getX(), e.getY());
            // A drag starts only when a drop listener is set, since the result is reported only
            // through it.
            if (event != null && event.isDraggable() && mEventDropListener != null) {
                mDraggedEvent = event;
                mDragRect = new RectF(mEventRects.get(event));
                mLastTouchX = e.getX();
                mLastTouchY = e.getY();
                // Stops parent views from taking over the move events that follow.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
            }
        }
    }

    // endregion
}
