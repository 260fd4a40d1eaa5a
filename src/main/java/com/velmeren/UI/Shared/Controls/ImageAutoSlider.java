/*
 * Shows a series of remote images stacked in one layout and cross-fades from one to the next on a
 * timer. setSlides stores the list and rebuilds only when the URLs differ: it removes the old
 * views, sizes a view array to the list and shows the first active slide. Each slide's view is
 * created the first time that slide is shown, and slides whose isActive returns false lose their
 * views and are skipped. A Handler-posted runnable calls nextSlide each period while more than one
 * view exists, and pause and resume stop and restart it.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Images auto slider control.
 *
 * Usage:
 *      Slide duration (in seconds) and image scale type are read from the markup attributes.
 *
 *      Assign slides:
 *      public void setSlides(List<Slide> slides)
 *
 *      Control slides with resume(), pause(), nextSlide() functions.
 */
public class ImageAutoSlider extends RelativeLayout {
    /**
     * Holds one slot per slide, at the same indexes as mSlides. A slot stays null until its slide
     * is first shown and goes back to null when its view is removed. Every non-null entry is a
     * BlurredNetworkImageView, which the casts below rely on.
     */
    private NetworkImageView[] mSlideViews;
    private ImageView.ScaleType mScaleType;
    /**
     * Seconds between slides; the timer multiplies this by 1000, so 2.5 gives a 2500 ms delay.
     */
    private float mSlideTime;
    private @Nullable List<Slide> mSlides;
    /**
     * Index of the slide on screen. It is -1 right after a rebuild, or when the shown slide's view
     * was removed, so the next advance starts at index 0.
     */
    private int mCurrentSlideIndex;

    /**
     * Blur flag applied to each slide when it is shown, so it persists across slide changes.
     */
    private boolean mBlurred = false;

    public ImageAutoSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageAutoSlider);
        // The slide duration is in seconds, default 5; the scale type is an ordinal of
        // ImageView.ScaleType, default CENTER_CROP.
        mSlideTime = a.getFloat(R.styleable.ImageAutoSlider_sliderSlideTime, 5);
        // The attribute value indexes ScaleType.values() directly, so a value outside that range
        // throws during inflation.
        mScaleType = ImageView.ScaleType.values()[a.getInteger(R.styleable.ImageAutoSlider_sliderScaleType, ImageView.ScaleType.CENTER_CROP.ordinal())];
        mSlideViews = new NetworkImageView[0];
        a.recycle();
    }

    public void setBlurred(boolean blurred) {
        mBlurred = blurred;
        // Before any slides exist the array is empty and this check skips the update; the flag is
        // still stored for later slides.
        if(mCurrentSlideIndex >= 0 && mCurrentSlideIndex < mSlideViews.length) {
            BlurredNetworkImageView slideView = (BlurredNetworkImageView)mSlideViews[mCurrentSlideIndex];
            if(slideView != null) {
                slideView.setBlurred(mBlurred);
            }
        }
    }

    public static class Slide {
        public final String imageUrl;

        public Slide(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * Always true here; a subclass can override it so nextSlide skips that slide and drops its
         * view.
         */
        public boolean isActive() {
            return true;
        }
    }

    public void setSlides(@Nullable List<Slide> slides) {
        if(slides == null) {
            clearSlides();
        } else {
            // Only a change in count, or in any URL at the same index, triggers a rebuild. An
            // equal list keeps the current slide and timer, while its Slide objects are still
            // swapped in.
            boolean differentImages = mSlides == null || mSlides.size() != slides.size();
            if(!differentImages) {
                for (int i = 0; i < mSlides.size(); i++) {
                    if (!Objects.equals(mSlides.get(i).imageUrl, slides.get(i).imageUrl)) {
                        differentImages = true;
                        break;
                    }
                }
            }
            mSlides = slides;
            if (differentImages) {
                buildSlides();
            }
        }
    }

    /**
     * Stops the timer before the views go away, because nextSlide throws on an empty slider. The
     * stored list is the one given to setSlides, so clearing it also empties the caller's list.
     */
    public void clearSlides() {
        pause();
        recycleSlides();
        mSlideViews = new NetworkImageView[0];
        if(mSlides != null) {
            mSlides.clear();
        }
    }

    /**
     * Detaches and disposes the view at one index and nulls its slot. An empty slot is skipped, so
     * recycleSlides can walk arrays that contain uncreated views.
     */
    private void removeSlideView(int index) {
        BlurredNetworkImageView slideView = (BlurredNetworkImageView) mSlideViews[index];
        if(slideView == null) {
            return;
        }

        removeView(slideView);
        slideView.dispose();
        mSlideViews[index] = null;

    }

    private void createSlideView(int index) {
        // New views start invisible and fill the slider; they are stacked in creation order, not
        // slide order.
        NetworkImageView networkImageView = new BlurredNetworkImageView(getContext(), 25);
        networkImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        networkImageView.setScaleType(mScaleType);
        networkImageView.setVisibility(INVISIBLE);
        addView(networkImageView);
        mSlideViews[index] = networkImageView;
    }

    private void recycleSlides() {
        for(int i = 0; i < mSlideViews.length; ++i) {
            removeSlideView(i);
        }
    }

    /**
     * Resetting the index to -1 makes the first nextSlide land on 0, e.g. (-1 + 1) % 3 = 0. The
     * timer is stopped before it restarts, so only one runnable is queued.
     */
    private void buildSlides() {
        recycleSlides();
        mSlideViews = new NetworkImageView[mSlides == null ? 0 : mSlides.size()];
        mCurrentSlideIndex = -1;
        stopTimer();
        if(mSlideViews.length > 0) {
            nextSlide();
            startTimer();
        }
    }

    public void nextSlide() {
        if(mSlideViews.length == 0 || mSlides == null) {
            throw new InvalidParameterException("Slider has not images");
        }

        // Advances cyclically: with 3 slides at index 2, (2 + 1) % 3 = 0.
        int initialIndex = (mCurrentSlideIndex + 1) % mSlideViews.length;
        int nextSlideIndex = initialIndex;
        // Inactive slides lose their views. If the loop wraps back to its start, every slide is
        // inactive, and the method returns without showing anything.
        while(!mSlides.get(nextSlideIndex).isActive()) {
            if(mSlideViews[nextSlideIndex] != null) {
                removeSlideView(nextSlideIndex);
                if(mCurrentSlideIndex == nextSlideIndex) {
                    mCurrentSlideIndex = -1;
                }
            }

            nextSlideIndex = (nextSlideIndex + 1) % mSlideViews.length;
            if(nextSlideIndex == initialIndex) {
                return;
            }
        }

        // Reached when the only active slide is already on screen, so it is not faded out and back
        // in.
        if(mCurrentSlideIndex == nextSlideIndex) {
            return;
        }

        if(mSlideViews[nextSlideIndex] == null) {
            createSlideView(nextSlideIndex);
        }

        nextSlide(nextSlideIndex);
    }

    /**
     * Gets called when the slide animation starts
     */
    protected void onSlideAnimationStart() {

    }

    /**
     * Gets called when the slide animation ends
     */
    protected void onSlideAnimationEnd() {

    }

    public void pause() {
        stopTimer();
    }

    /**
     * Removing the callback first keeps repeated resume calls from queuing several runnables,
     * which would advance slides faster.
     */
    public void resume() {
        stopTimer();
        startTimer();
    }

    /**
     * The Handler binds to the looper of the thread that constructs the view, so the runnable and
     * nextSlide run on that thread.
     */
    Handler mSlideChangeHandler = new Handler();
    Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            nextSlide();
            // Reposts itself after each advance, so the slider keeps cycling until stopTimer
            // removes it.
            mSlideChangeHandler.postDelayed(this, (int)(mSlideTime * 1000F));
        }
    };

    private void stopTimer() {
        mSlideChangeHandler.removeCallbacks(mTimerRunnable);
    }

    private void startTimer() {
        // With zero or one slide view there is nothing to cycle, so no runnable is posted.
        if(mSlideViews.length > 1) {
            mSlideChangeHandler.postDelayed(mTimerRunnable, (int) (mSlideTime * 1000F));
        }
    }

    /**
     * Shows the slide at the given index
     * @param slideIndex The slide index
     */
    private void nextSlide(int slideIndex) {
        if(mSlideViews.length == 0 || mSlides == null) {
            throw new InvalidParameterException("Slider has not images");
        }

        if(slideIndex < 0 || slideIndex >= mSlideViews.length) {
            throw new InvalidParameterException("Invalid slide index");
        }

        // Direct path, taken when there is a single slide or the target view is already visible.
        // The view is made transparent and fades to full alpha in 300 ms once a loader response
        // carries a bitmap; until then it stays transparent.
        if (mSlideViews.length == 1 ||
                mSlideViews[slideIndex].getVisibility() == VISIBLE) {
            final NetworkImageView newView = mSlideViews[slideIndex];
            final String url = mSlides.get(slideIndex).imageUrl;
            newView.setAlpha(0F);
            newView.setVisibility(VISIBLE);
            ImageLoader loader = ImageLoadingManager.getImageLoader();

            loader.get(url,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                            if(imageContainer.getBitmap() != null) {
                                newView.animate().alpha(1F).setDuration(300);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    });
            ((BlurredNetworkImageView) newView).setBlurred(mBlurred);
            newView.setImageUrl(url, loader);
            mCurrentSlideIndex = slideIndex;
            return;
        }


        // Cross-fade path: over 1000 ms the current view fades out and is hidden at the end, while
        // the target fades in. After a rebuild the current index is -1, so only the fade-in runs.
        for(int i = 0; i < mSlideViews.length; ++i) {

            // The current slide
            if(i == mCurrentSlideIndex) {
                NetworkImageView imgView = mSlideViews[i];

                Animation anim = new AlphaAnimation(1f, 0f);

                anim.setDuration(1000);
                anim.setAnimationListener(new FadeOutAnimationListener(imgView));
                imgView.startAnimation(anim);
            }

            // The next slide
            if(i == slideIndex) {
                BlurredNetworkImageView imgView = (BlurredNetworkImageView)mSlideViews[i];
                imgView.setBlurred(mBlurred);

                Animation anim = new AlphaAnimation(0f, 1f);

                anim.setDuration(1000);
                anim.setAnimationListener(new FadeInAnimationListener(imgView));
                imgView.startAnimation(anim);

                // The URL is set after the fade starts, so the fade can begin before the bitmap
                // arrives.
                imgView.setImageUrl(mSlides.get(slideIndex).imageUrl, ImageLoadingManager.getImageLoader());
            }

        }

        mCurrentSlideIndex = slideIndex;
    }

    /**
     * Both listeners call the start and end hooks, so a cross-fade between two slides fires each
     * hook twice, once per view.
     */
    private class FadeOutAnimationListener implements Animation.AnimationListener {
        private NetworkImageView mNetworkImageView;

        FadeOutAnimationListener(NetworkImageView networkImageView) {
            mNetworkImageView = networkImageView;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            ImageAutoSlider.this.onSlideAnimationStart();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hiding the old view lets a later switch back to it take the cross-fade path instead
            // of the direct one.
            mNetworkImageView.setVisibility(INVISIBLE);
            ImageAutoSlider.this.onSlideAnimationEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private class FadeInAnimationListener implements Animation.AnimationListener {
        private NetworkImageView mNetworkImageView;

        FadeInAnimationListener(NetworkImageView networkImageView) {
            mNetworkImageView = networkImageView;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            ImageAutoSlider.this.onSlideAnimationStart();
            // New views are INVISIBLE, so visibility must be turned on for the fade-in to show.
            mNetworkImageView.setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ImageAutoSlider.this.onSlideAnimationEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    public static List<Slide> toSlides(String[] imageUrls) {
        // A null array yields null, which setSlides treats as a request to clear.
        if(imageUrls == null) {
            return null;
        }
        List<Slide> slides = new ArrayList<>();
        for(String imageUrl : imageUrls) {
            slides.add(new Slide(imageUrl));
        }
        return slides;
    }
}
