/*
 * Plain data holder for one event of the week view: callers fill it through a constructor and the
 * setters, and the view reads its section, times, colours and draggable flag back through the
 * getters. No method checks or copies its input, so the times, name and data are kept as the very
 * objects passed in.
 */
package com.alamkanak.weekview;

import android.graphics.Color;

import java.util.Calendar;

/**
 * An event of the week view: where it is drawn (its section and its start and end time), its
 * colours, whether it may be dragged, and the object it stands for.
 */
public class WeekViewEvent {
    private long mId;
    private int mSectionId;
    private String mName;
    private Calendar mStartTime;
    private Calendar mEndTime;
    /**
     * The three colours start as Color.TRANSPARENT until their setters are called, and the
     * draggable flag starts as false.
     */
    private int mColor = Color.TRANSPARENT;
    private int mBorderColor = Color.TRANSPARENT;
    private int mFrameColor = Color.TRANSPARENT;
    private boolean mDraggable;
    private Object mData;

    /**
     * Leaves id and section at 0 and name, start and end time null; the times must be set through
     * the setters before anything reads them as dates.
     */
    public WeekViewEvent(Object data) {
        mData = data;
    }

    public WeekViewEvent(int sectionId, long id, String name, Calendar startTime, Calendar endTime) {
        mSectionId = sectionId;
        mId = id;
        mName = name;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getSectionId() {
        return mSectionId;
    }

    public void setSectionId(int sectionId) {
        mSectionId = sectionId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    /**
     * Stores the Calendar itself, so changing that Calendar later moves the event as well.
     */
    public void setStartTime(Calendar startTime) {
        mStartTime = startTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Calendar endTime) {
        mEndTime = endTime;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
    }

    public int getFrameColor() {
        return mFrameColor;
    }

    public void setFrameColor(int frameColor) {
        mFrameColor = frameColor;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }
}
