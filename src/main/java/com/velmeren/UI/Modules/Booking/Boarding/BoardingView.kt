/*
 * Draws a scrollable grid of sections by days and the events placed on it, and turns taps back
 * into events or empty cells. GesturesHandler holds the scroll origin. onDraw turns that origin
 * into the visible day indexes, counted from startDate, lets requestDataIfNeeded ask the loader
 * for missing days, then draws the grid, the events and the pinned titles. The loader's answer
 * comes in through showEvents into the events map, and each event's text layout is cached by id.
 * eventRect is the one mapping from an event to pixels, shared by drawing, tapping and the click
 * listener; setStartDate and invalidateData reset the loaded range so the next drawing asks again.
 */
package com.velmeren.UI.Modules.Booking.Boarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.alamkanak.weekview.SectionObject
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import java.util.Calendar
import java.util.Date
import kotlin.math.floor

/**
 * Board of stays: one row per section and one column per day, scrolling sideways through the days
 * (snapping to a day) and up and down through the sections. An event spans the columns from its
 * start to its end time. The events of the days in view are asked from the events loader, with a
 * week of margin on either side, each time the view reaches days it has not loaded.
 */
class BoardingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), GesturesHandler.ScrollLimitsProvider {

    /**
     * Called with the row's section id and the start of the tapped day when an empty cell is
     * double-tapped.
     */
    interface EmptyViewDoubleTapListener {
        fun onEmptyViewDoubleTap(sectionId: Int, date: Calendar)
    }

    /**
     * Called with the start of the first day to load and the start of the day after the last, so
     * endDate is exclusive; events found can be handed to showEvents.
     */
    interface EventsLoader {
        fun requestedDataLoad(startDate: Date, endDate: Date)
    }

    var emptyViewDoubleTapListener: EmptyViewDoubleTapListener? = null
    var eventClickListener: WeekView.EventClickListener? = null
    var eventsLoader: EventsLoader? = null

    /**
     * Sizes are in dp scaled to pixels: with density 2 a column is 240 px wide, a row 112 px high,
     * the day header 80 px high and the section column 280 px wide.
     */
    private val density = resources.displayMetrics.density
    private val columnWidth = 120 * density
    private val rowHeight = 56 * density
    private val headerHeight = 40 * density
    private val sectionHeaderWidth = 140 * density
    private val eventMargin = 2 * density

    /**
     * Holds the scroll origin that every position below is offset by; it is given columnWidth and
     * this view as its ScrollLimitsProvider.
     */
    private val gesturesHandler = GesturesHandler(context, this, columnWidth, this)
    private val dateTimeInterpreter = DateTimeInterpreterProvider(context).invoke()

    private val linePaint = Paint().apply { color = Color.LTGRAY; strokeWidth = density }
    private val headerPaint = Paint().apply { color = Color.WHITE }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2 * density }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 14 * density }

    private var startDate: Calendar = dayStart(Date())
    private var sections: List<SectionObject> = emptyList()
    /**
     * Kept in insertion order, which is also drawing order; putting an existing id again keeps its
     * first place, as LinkedHashMap does.
     */
    private val events = LinkedHashMap<Long, WeekViewEvent>()
    /**
     * Text layouts cached by event id and rebuilt in drawEvent when the box width changes; any
     * change to an event's text must drop its entry.
     */
    private val eventLayouts = HashMap<Long, StaticLayout>()
    /**
     * Day indexes, relative to startDate, covered by the last load request; null until the first
     * drawing and after invalidateData.
     */
    private var loadedFirstDay: Int? = null
    private var loadedLastDay: Int? = null

    init {
        gesturesHandler.singleTapListener = object : GesturesHandler.SingleTapListener {
            override fun onSingleTap(x: Float, y: Float): Boolean {
                // A tap that hits no event box returns false.
                val event = findEventAt(x, y) ?: return false
                eventClickListener?.onEventClick(event, eventRect(event))
                return true
            }
        }
        gesturesHandler.doubleTapListener = object : GesturesHandler.DoubleTapListener {
            override fun onDoubleTap(x: Float, y: Float): Boolean {
                // Taps on the title areas or on an event are not empty cells.
                if (x < sectionHeaderWidth || y < headerHeight || findEventAt(x, y) != null) {
                    return false
                }
                // The origin is taken off before dividing, and floor keeps negative positions
                // right: with header 80, rows of 112 and origin.y -200, y 400 gives floor(520 /
                // 112) = 4, the fifth section.
                val row = floor((y - headerHeight - gesturesHandler.currentOrigin.y) / rowHeight).toInt()
                // A tap below the last row has no section and is ignored.
                val section = sections.getOrNull(row) ?: return false
                val date = dayAt(floor((x - sectionHeaderWidth - gesturesHandler.currentOrigin.x) / columnWidth).toInt())
                emptyViewDoubleTapListener?.onEmptyViewDoubleTap(section.id, date)
                return true
            }
        }
    }

    /**
     * Horizontal scrolling is bounded only by this large constant, so days both before and after
     * startDate are reachable.
     */
    override val xMinLimit: Float get() = -MAX_SCROLL
    override val xMaxLimit: Float get() = MAX_SCROLL
    /**
     * Scrolls up only as far as the rows overflow: height 1000, header 80 and 10 rows of 112 give
     * -200, so the grid moves up 200 px; with 5 rows the result is positive and minOf keeps it at
     * 0.
     */
    override val yMinLimit: Float get() = minOf(0f, height - headerHeight - sections.size * rowHeight)
    override val yMaxLimit: Float get() = 0f

    /**
     * Puts the given day in the first column and loads its events again.
     */
    fun setStartDate(date: Date) {
        // The origin reset makes day index 0 the first column again, and invalidateData makes the
        // next drawing request events around it.
        startDate = dayStart(date)
        gesturesHandler.resetOrigin()
        invalidateData()
    }

    fun setSections(sections: List<SectionObject>) {
        // Rows follow list order; events whose section is not in the list get no box.
        this.sections = sections
        invalidate()
    }

    /**
     * Adds the events, replacing any shown event with the same id.
     */
    fun showEvents(events: List<WeekViewEvent>) {
        for (event in events) {
            this.events[event.id] = event
            // Dropping the cached layout makes drawEvent rebuild the text of the replaced event.
            eventLayouts.remove(event.id)
        }
        invalidate()
    }

    fun findEvent(id: Long): WeekViewEvent? = events[id]

    /**
     * Drops the drawn text of the event, so the next drawing shows its changed details.
     */
    fun recycleEventView(id: Long) {
        eventLayouts.remove(id)
        invalidate()
    }

    /**
     * Forgets every event and what was loaded; the next drawing asks for the days in view again.
     */
    fun invalidateData() {
        events.clear()
        eventLayouts.clear()
        loadedFirstDay = null
        loadedLastDay = null
        invalidate()
    }

    /**
     * All touch input is given to the gestures handler.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean = gesturesHandler.onTouchEvent(event)

    override fun computeScroll() {
        super.computeScroll()
        gesturesHandler.computeScroll()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val origin = gesturesHandler.currentOrigin
        // floor maps the scroll origin to the first visible day: origin.x -500 with columns of 240
        // gives 2, and origin.x 100 gives -1 where plain truncation would give 0.
        val firstDay = floor(-origin.x / columnWidth).toInt()
        // Adds enough columns to fill the width: width 1080 minus 280 is 800, and 800 / 240
        // rounded up is 4, so days 2 to 6 are drawn.
        val lastDay = firstDay + Math.ceil(((width - sectionHeaderWidth) / columnWidth).toDouble()).toInt()
        // Runs before any drawing, so scrolling into new days starts a load at once.
        requestDataIfNeeded(firstDay, lastDay)

        canvas.save()
        // Grid and events are clipped to the area right of the section titles and below the day
        // titles.
        canvas.clipRect(sectionHeaderWidth, headerHeight, width.toFloat(), height.toFloat())
        // Goes one past lastDay to draw the right edge of the last column.
        for (day in firstDay..lastDay + 1) {
            val x = sectionHeaderWidth + origin.x + day * columnWidth
            canvas.drawLine(x, headerHeight, x, height.toFloat(), linePaint)
        }
        // Draws sections.size + 1 lines: the top of every row and the bottom of the last.
        for (row in 0..sections.size) {
            val y = headerHeight + origin.y + row * rowHeight
            canvas.drawLine(sectionHeaderWidth, y, width.toFloat(), y, linePaint)
        }
        // Every event is measured and drawEvent skips those off screen; later events are drawn
        // over earlier ones.
        for (event in events.values) {
            drawEvent(canvas, event)
        }
        canvas.restore()

        // Section titles stay at the left and day titles at the top while the grid scrolls.
        canvas.save()
        canvas.clipRect(0f, headerHeight, sectionHeaderWidth, height.toFloat())
        // The white fill hides grid lines and events scrolled under the title column.
        canvas.drawRect(0f, headerHeight, sectionHeaderWidth, height.toFloat(), headerPaint)
        sections.forEachIndexed { row, section ->
            val top = headerHeight + origin.y + row * rowHeight
            drawText(canvas, section.title, eventMargin * 4, top + rowHeight / 2, sectionHeaderWidth - eventMargin * 8)
        }
        canvas.restore()

        canvas.save()
        canvas.clipRect(sectionHeaderWidth, 0f, width.toFloat(), headerHeight)
        canvas.drawRect(sectionHeaderWidth, 0f, width.toFloat(), headerHeight, headerPaint)
        for (day in firstDay..lastDay) {
            val x = sectionHeaderWidth + origin.x + day * columnWidth
            drawText(canvas, dateTimeInterpreter.interpretDate(dayAt(day)), x + eventMargin * 4, headerHeight / 2, columnWidth - eventMargin * 8)
        }
        canvas.restore()
        // The divider lines come last so they lie over both title areas.
        canvas.drawLine(0f, headerHeight, width.toFloat(), headerHeight, linePaint)
        canvas.drawLine(sectionHeaderWidth, 0f, sectionHeaderWidth, height.toFloat(), linePaint)
    }

    private fun requestDataIfNeeded(firstDay: Int, lastDay: Int) {
        val loadedFirst = loadedFirstDay
        val loadedLast = loadedLastDay
        // Nothing to do while the visible days lie inside the loaded range: after loading days -5
        // to 13, scrolling to days 1 to 5 asks for nothing.
        if (loadedFirst != null && loadedLast != null && firstDay >= loadedFirst && lastDay <= loadedLast) {
            return
        }
        // Adds a week on each side: visible days 2 to 6 load days -5 to 13.
        val first = firstDay - LOAD_MARGIN_DAYS
        val last = lastDay + LOAD_MARGIN_DAYS
        loadedFirstDay = first
        loadedLastDay = last
        val loader = eventsLoader ?: return
        // Posted so the loader is called after this drawing pass, not inside onDraw; the end is
        // the start of the day after last, so the last day is covered whole.
        post { loader.requestedDataLoad(dayAt(first).time, dayAt(last + 1).time) }
    }

    private fun drawEvent(canvas: Canvas, event: WeekViewEvent) {
        val rect = eventRect(event)
        // An empty box covers events of unknown sections and events whose end is not after their
        // start; boxes wholly left or right of the grid are skipped.
        if (rect.isEmpty || rect.right < sectionHeaderWidth || rect.left > width) {
            return
        }
        // A transparent event colour falls back to light grey so the box stays visible.
        fillPaint.color = if (event.color == Color.TRANSPARENT) Color.LTGRAY else event.color
        borderPaint.color = event.borderColor
        canvas.drawRoundRect(rect, eventMargin * 2, eventMargin * 2, fillPaint)
        canvas.drawRoundRect(rect, eventMargin * 2, eventMargin * 2, borderPaint)

        // The text keeps a 4 dp inset on each side, so a box 8 dp wide or less gets no text.
        val textWidth = (rect.width() - eventMargin * 4).toInt()
        if (textWidth <= 0) {
            return
        }
        var layout = eventLayouts[event.id]
        // The cached layout is reused unless it is missing or was built for a different box width.
        if (layout == null || layout.width != textWidth) {
            @Suppress("DEPRECATION")
            layout = StaticLayout(event.name ?: "", textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
            eventLayouts[event.id] = layout
        }
        canvas.save()
        // Text longer than the box is cut off at the box's edge by this clip.
        canvas.clipRect(rect)
        canvas.translate(rect.left + eventMargin * 2, rect.top + eventMargin * 2)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun drawText(canvas: Canvas, text: String?, x: Float, centerY: Float, maxWidth: Float) {
        if (text == null || maxWidth <= 0) {
            return
        }
        val shown = TextUtils.ellipsize(text, textPaint, maxWidth, TextUtils.TruncateAt.END).toString()
        // Centres the text vertically: ascent is negative, so with ascent -26 and descent 7 the
        // baseline is centerY + 9.5.
        canvas.drawText(shown, x, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    /**
     * The event's box: its section's row, from its start to its end time in day columns. An event
     * of a section not shown gets an empty box.
     */
    private fun eventRect(event: WeekViewEvent): RectF {
        // The row is the section's index in sections; an unknown section gives the empty RectF.
        val row = sections.indexOfFirst { it.id == event.sectionId }
        if (row < 0) {
            return RectF()
        }
        val origin = gesturesHandler.currentOrigin
        // An event from 1.5 to 3 days after startDate, with origin.x 0 and 240 px columns, spans x
        // 640 to 1000 before the margins.
        val left = sectionHeaderWidth + origin.x + daysFromStart(event.startTime) * columnWidth
        val right = sectionHeaderWidth + origin.x + daysFromStart(event.endTime) * columnWidth
        val top = headerHeight + origin.y + row * rowHeight
        return RectF(left + eventMargin, top + eventMargin, right - eventMargin, top + rowHeight - eventMargin)
    }

    /**
     * lastOrNull picks the last matching event, the one drawn on top where boxes overlap.
     */
    private fun findEventAt(x: Float, y: Float): WeekViewEvent? =
        events.values.lastOrNull { eventRect(it).contains(x, y) }

    /**
     * Fractional days from midnight of startDate, by elapsed milliseconds; times before it give
     * negative values.
     */
    private fun daysFromStart(time: Calendar): Float =
        (time.timeInMillis - startDate.timeInMillis).toFloat() / DAY_MILLIS

    private fun dayAt(dayIndex: Int): Calendar {
        // The clone leaves startDate unchanged; adding calendar days keeps the time at midnight.
        val day = startDate.clone() as Calendar
        day.add(Calendar.DAY_OF_YEAR, dayIndex)
        return day
    }

    /**
     * Midnight of the date in the device's default time zone.
     */
    private fun dayStart(date: Date): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    private companion object {
        const val DAY_MILLIS = 24f * 60 * 60 * 1000
        /**
         * Limit for the horizontal scroll origin in both directions, in pixels.
         */
        const val MAX_SCROLL = 10_000_000f
        const val LOAD_MARGIN_DAYS = 7
    }
}
