package com.alamkanak.weekview;

import android.graphics.Bitmap;

/**
 * Holds a section's id, title, optional bitmap and horizontal start position; only the bitmap and
 * start X can change after construction.
 */
public class SectionObject {

    private Integer mId;
    private String mTitle;
    private Bitmap mBitmap;
    private float mStartX;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    /**
     * Unboxes mId, so this throws a NullPointerException when the object was built with a null id.
     */
    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public float getStartX() {
        return mStartX;
    }

    public void setStartX(float startX) {
        mStartX = startX;
    }

    public SectionObject(final Integer id, final String title, final Bitmap bitmap) {
        mId = id;
        mTitle = title;
        mBitmap = bitmap;
    }
}
