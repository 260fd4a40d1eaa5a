/*
 * Start page of the walk-in flow. It shows a rounded start button whose press is passed to the
 * listener, and either a welcome title or the embedded queue list, chosen by the walk-in's
 * showQueue flag. invalidateView styles all of this from getWalkIn() once the view exists.
 */
package com.velmeren.UI.Modules.Walkin.Subpages.Start;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.R;
import com.velmeren.UI.Modules.Walkin.WalkInBasePageFragment;

public class WalkInStartPage extends WalkInBasePageFragment {

    /**
     * Corner radius in pixels, used for every corner of the start button.
     */
    public static final int radius = 50;

    private Button mStartButton;
    private TextView mWelcomeTextView;
    private ViewGroup mQueueListContainer;

    private WalkInQueueFragment mWalkInQueueFragment = new WalkInQueueFragment();

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_walk_in_start_page, container, false);

        mStartButton = rootView.findViewById(R.id.startButton);
        mWelcomeTextView = rootView.findViewById(R.id.welcomeTextView);
        mQueueListContainer = rootView.findViewById(R.id.checkInQueueContainer);

        mStartButton.setOnClickListener(mStartButtonOnClickListener);

        // The queue fragment is attached as a child into the container that invalidateView later
        // shows or hides.
        getChildFragmentManager().beginTransaction().replace(R.id.checkInQueueContainer, mWalkInQueueFragment).commit();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null) return;

        // Eight values give an x and a y radius for each of the four outer corners; no inner
        // rectangle is cut out.
        float[] outerR = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
        final RoundRectShape shape = new RoundRectShape(outerR, null, null);

        final ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(shape);

        // The shape is set before the walk-in check, so the button is rounded even when no walk-in
        // is loaded; its colour is only set further down.
        mStartButton.setBackground(shapeDrawable);

        DBWalkIn walkIn = getWalkIn();
        if (walkIn == null) return;

        mStartButton.setText(walkIn.getTitleCheckInButton());
        // The drawable is already attached to the button, so changing its paint colour here
        // recolours the button background.
        shapeDrawable.getPaint().setColor(walkIn.getSafeButtonColor());

        mWelcomeTextView.setText(walkIn.applicationTitle);
        mWelcomeTextView.setTextColor(walkIn.getSafeButtonColor());

        // The queue list and the welcome text never show at the same time: exactly one is visible.
        mQueueListContainer.setVisibility(walkIn.showQueue ? View.VISIBLE : View.GONE);
        mWelcomeTextView.setVisibility(walkIn.showQueue ? View.GONE : View.VISIBLE);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /*Event listeners*/

    public interface EventListener extends WalkInBasePageFragment.EventListener {
        void onStartButtonPressed(WalkInStartPage target);
    }

    private View.OnClickListener mStartButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A press is dropped when no listener is set.
            if (getListener() != null) {
                getListener().onStartButtonPressed(WalkInStartPage.this);
            }
        }
    };
}
