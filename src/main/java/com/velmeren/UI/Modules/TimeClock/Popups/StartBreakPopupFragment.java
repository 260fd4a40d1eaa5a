/*
 * Shows the time worked so far and offers either to end the shift or to start a break, then lets
 * the employee pick which break. One layout holds two states. STATE_DEFAULT shows the end-shift
 * and start-break buttons with a close icon; STATE_CHOOSE_BREAK shows a grid of break departments
 * with a back arrow. setState, setBreaks and setWorkedDuration all redraw through invalidateView,
 * which is skipped until a view exists. Both choices are passed to the EventListener, and the
 * popup does not dismiss itself on either.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class StartBreakPopupFragment extends TimeClockPopupFragment {

    /**
     * A marker for the state ints that is kept only in source and is not present at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    public static final int STATE_DEFAULT = 0;
    public static final int STATE_CHOOSE_BREAK = 1;

    /**
     * Receives the two possible outcomes of the popup. Each call passes this fragment, so the
     * listener knows which popup raised it.
     */
    public interface EventListener {
        void onEndShiftClick(StartBreakPopupFragment fragment);
        void onBreakTaken(StartBreakPopupFragment fragment, DBTimeClockDepartment breakDepartment);
    }

    private EventListener mEventListener;

    /**
     * Worked time in milliseconds, formatted into the title in both states.
     */
    private long mWorkedDurationMillis;
    /**
     * Break departments shown in the grid. They must be set before STATE_CHOOSE_BREAK is drawn,
     * because invalidateView reads the list's size without a check in that state.
     */
    private List<DBTimeClockDepartment> mBreaks;

    private View mDefaultStateLayout;
    private View mBreaksStateLayout;

    private TextView mTitleTextView;
    private TextView mSubTitleTextView;

    private GridView mBreaksGridView;

    private MaterialGlyphView mCloseButton;

    /**
     * A new instance opens on the end-shift or start-break choice unless setState is called first.
     */
    private @State int mState = STATE_DEFAULT;

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    public void setWorkedDuration(long workedDurationMillis) {
        mWorkedDurationMillis = workedDurationMillis;
        invalidateView();
    }

    public void setBreaks(List<DBTimeClockDepartment> breaks) {
        mBreaks = breaks;
        invalidateView();
    }

    public void setState(@State int state) {
        mState = state;
        invalidateView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleTextView = view.findViewById(R.id.title_text_view);
        mSubTitleTextView = view.findViewById(R.id.subtitle_text_view);
        mBreaksGridView = view.findViewById(R.id.breaks_grid_view);

        mDefaultStateLayout = view.findViewById(R.id.start_break_state_default_layout);
        mBreaksStateLayout = view.findViewById(R.id.start_break_state_breaks_layout);

        view.findViewById(R.id.end_shift_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener == null) {
                    return;
                }

                mEventListener.onEndShiftClick(StartBreakPopupFragment.this);
            }
        });

        view.findViewById(R.id.start_break_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching state redraws this popup in place instead of opening a second one.
                setState(STATE_CHOOSE_BREAK);
            }
        });

        mCloseButton = view.findViewById(R.id.close_button);

        // Spacing is given in dp and converted to pixels with the display metrics from the base
        // class. For example, 15 dp at density 2.0 gives 30 px.
        mBreaksGridView.setVerticalSpacing((int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, mDisplayMetrics));

        mBreaksGridView.setHorizontalSpacing((int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mDisplayMetrics));

        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // For either known state, exactly one of the two state layouts is visible.
        mDefaultStateLayout.setVisibility(mState == STATE_DEFAULT ? View.VISIBLE : View.GONE);
        mBreaksStateLayout.setVisibility(mState == STATE_CHOOSE_BREAK ? View.VISIBLE : View.GONE);

        mCloseButton.setVisibility(mState == STATE_DEFAULT || mState == STATE_CHOOSE_BREAK ?
                View.VISIBLE : View.GONE);

        String title = getString(R.string.time_clock_worked, LocalizationManager.formatDuration(mWorkedDurationMillis));
        String subTitle = null;

        switch (mState) {
            case STATE_DEFAULT:
                subTitle = LocalizationManager.getString(R.string.time_clock_start_break_default_state_subtitle);
                // One button serves as both close and back. Its icon and click listener are set
                // again on every redraw, so changing state swaps close for back and back again.
                mCloseButton.setText(R.string.ic_close);
                mCloseButton.setOnClickListener(mCloseClickListener);
                break;
            case STATE_CHOOSE_BREAK:
                subTitle = LocalizationManager.getString(R.string.time_clock_choose_break_state_subtitle);
                mCloseButton.setText(R.string.ic_arrow_back);
                mCloseButton.setOnClickListener(mBackClickListener);
                // Caps the grid at three columns. For example, 2 breaks give 2 columns, and 5
                // breaks give 3 columns over two rows.
                mBreaksGridView.setNumColumns(mBreaks.size() < 3 ? mBreaks.size() : 3);
                // A new adapter is built on every redraw in this state, so the grid always
                // reflects the current list.
                mBreaksGridView.setAdapter(new BreaksAdapter(getActivity(), mBreaks));
                break;
        }

        mTitleTextView.setText(title);
        mSubTitleTextView.setText(subTitle);
    }

    /**
     * Only reports the chosen break; dismissing the popup or recording the break is left to the
     * listener.
     */
    private void selectedBreak(DBTimeClockDepartment breakDepartment) {
        if (mEventListener != null) {
            mEventListener.onBreakTaken(this, breakDepartment);
        }
    }

    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setState(STATE_DEFAULT);
        }
    };

    private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Binds each break department to one grid cell that shows its name. It keeps the list it is
     * given rather than a copy of it.
     */
    public class BreaksAdapter extends BaseAdapter {
        private final Context mContext;
        public List<DBTimeClockDepartment> mBreaks;

        public BreaksAdapter(Context context, List<DBTimeClockDepartment> breaks) {
            super();
            this.mContext = context;
            this.mBreaks = breaks;
        }

        @Override
        public int getCount() {
            return mBreaks.size();
        }

        @Override
        public Object getItem(int position) {
            return mBreaks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift if the list changes.
            return position;
        }

        /**
         * Holds the title view for each inflated cell, so reused cells skip the findViewById
         * lookup.
         */
        private class BreakVH {
            private final TextView breakTitleTextView;

            private BreakVH(View rootView) {
                breakTitleTextView = rootView.findViewById(R.id.break_title_text_view);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BreakVH vh;
            // New cells are inflated and tagged with a holder; reused cells get their holder back
            // from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_time_clock_break, parent, false);
                vh = new BreakVH(convertView);
                convertView.setTag(vh);
            } else {
                vh = (BreakVH) convertView.getTag();
            }

            final DBTimeClockDepartment timeClockBreak = mBreaks.get(position);

            vh.breakTitleTextView.setText(timeClockBreak.name);
            // The click listener is set again on every bind, because a reused cell would otherwise
            // still report the break it showed before.
            vh.breakTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedBreak(timeClockBreak);
                }
            });

            return convertView;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.popup_time_clock_break_start;
    }
}
