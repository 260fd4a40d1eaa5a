// Replacement for the tooltip library (it.sephiroth.android.library.tooltip), which the registry
// does not serve: shows a text bubble with an arrow next to an anchor view in a popup window, after
// a delay, and hides it on a touch or after a timeout, as the close policy says.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM }

    public interface TooltipView {
        void show();

        void hide();

        boolean isShown();
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipTextView(context, builder).mHandle;
    }

    public static final class ClosePolicy {
        boolean insideTouch;
        boolean insideConsume;
        boolean outsideTouch;
        boolean outsideConsume;

        public ClosePolicy insidePolicy(boolean touch, boolean consume) {
            insideTouch = touch;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean touch, boolean consume) {
            outsideTouch = touch;
            outsideConsume = consume;
            return this;
        }
    }

    public static final class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy();
        long showDuration;
        long activateDelay;
        long showDelay;
        CharSequence text;
        int maxWidth = -1;
        int styleId;
        boolean arrow = true;
        /**
         * This stub stores withOverlay but never reads it, so no overlay is ever shown. The
         * library draws an overlay on the anchor when it is set.
         */
        boolean overlay = true;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long showDuration) {
            this.closePolicy = policy;
            this.showDuration = showDuration;
            return this;
        }

        public Builder activateDelay(long millis) {
            this.activateDelay = millis;
            return this;
        }

        public Builder showDelay(long millis) {
            this.showDelay = millis;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private static class TooltipTextView extends TextView {
        private static final int ARROW_SIZE = 24;
        private final Builder mBuilder;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mBubble = new Path();
        private final PopupWindow mPopup;
        private long mShownAt;
        private boolean mShowing;
        final TooltipView mHandle = new TooltipView() {
            @Override
            public void show() {
                TooltipTextView.this.show();
            }

            @Override
            public void hide() {
                TooltipTextView.this.hide();
            }

            @Override
            public boolean isShown() {
                return mShowing;
            }
        };

        TooltipTextView(Context context, Builder builder) {
            super(context, null, 0, builder.styleId);
            mBuilder = builder;
            setText(builder.text);
            if (builder.maxWidth > 0) {
                setMaxWidth(builder.maxWidth);
            }
            int arrow = builder.arrow ? ARROW_SIZE : 0;
            setPadding(24, 16 + (builder.gravity == Gravity.BOTTOM ? arrow : 0), 24,
                    16 + (builder.gravity == Gravity.TOP ? arrow : 0));
            if (getBackground() == null) {
                setTextColor(Color.WHITE);
            }
            mBubblePaint.setColor(Color.argb(0xE6, 0x33, 0x33, 0x33));
            mPopup = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopup.setOutsideTouchable(builder.closePolicy.outsideTouch);
            mPopup.setTouchInterceptor(this::onPopupTouch);
            mPopup.setOnDismissListener(() -> mShowing = false);
        }

        private boolean onPopupTouch(View v, MotionEvent event) {
            if (SystemClock.uptimeMillis() - mShownAt < mBuilder.activateDelay) {
                return false;
            }
            boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
            if (event.getAction() == MotionEvent.ACTION_DOWN || outside) {
                ClosePolicy policy = mBuilder.closePolicy;
                if (outside ? policy.outsideTouch : policy.insideTouch) {
                    hide();
                }
                return outside ? policy.outsideConsume : policy.insideConsume;
            }
            return false;
        }

        void show() {
            mShowing = true;
            mHandler.postDelayed(() -> {
                View anchor = mBuilder.anchor;
                if (!mShowing || anchor == null || anchor.getWindowToken() == null) {
                    mShowing = false;
                    return;
                }
                measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int x = (anchor.getWidth() - getMeasuredWidth()) / 2;
                // LEFT and RIGHT take the else branch here, so the bubble drops below the anchor
                // like BOTTOM, and it gets no arrow because the padding and onDraw add one only
                // for TOP and BOTTOM. The library places the bubble beside the anchor for LEFT and
                // RIGHT.
                if (mBuilder.gravity == Gravity.TOP) {
                    mPopup.showAsDropDown(anchor, x, -anchor.getHeight() - getMeasuredHeight());
                } else {
                    mPopup.showAsDropDown(anchor, x, 0);
                }
                mShownAt = SystemClock.uptimeMillis();
                if (mBuilder.showDuration > 0) {
                    mHandler.postDelayed(this::hide, mBuilder.showDuration);
                }
            }, mBuilder.showDelay);
        }

        void hide() {
            mShowing = false;
            mHandler.removeCallbacksAndMessages(null);
            if (mPopup.isShowing()) {
                mPopup.dismiss();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int arrow = mBuilder.arrow ? ARROW_SIZE : 0;
            float top = mBuilder.gravity == Gravity.BOTTOM ? arrow : 0;
            float bottom = getHeight() - (mBuilder.gravity == Gravity.TOP ? arrow : 0);
            float mid = getWidth() / 2f;
            mBubble.reset();
            mBubble.addRoundRect(0, top, getWidth(), bottom, 12, 12, Path.Direction.CW);
            if (arrow > 0 && mBuilder.gravity == Gravity.BOTTOM) {
                mBubble.moveTo(mid - arrow, top);
                mBubble.lineTo(mid, 0);
                mBubble.lineTo(mid + arrow, top);
                mBubble.close();
            } else if (arrow > 0 && mBuilder.gravity == Gravity.TOP) {
                mBubble.moveTo(mid - arrow, bottom);
                mBubble.lineTo(mid, getHeight());
                mBubble.lineTo(mid + arrow, bottom);
                mBubble.close();
            }
            if (getBackground() == null) {
                canvas.drawPath(mBubble, mBubblePaint);
            }
            super.onDraw(canvas);
        }
    }
}
