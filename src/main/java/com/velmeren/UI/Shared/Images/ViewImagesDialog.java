/*
 * A cancelable popup that pages through images under a title bar with a close button. Callers set
 * the images, starting index, title and an optional right button before the view is built.
 * onCreateView copies these into its ViewImagesFragment, pushes that fragment onto a fresh
 * NavigationFragment and puts the navigation fragment into the popup container. Setter calls made
 * after the view exists reach the inner fragment only on the next onCreateView.
 */
package com.velmeren.UI.Shared.Images;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Arrays;
import java.util.List;

public class ViewImagesDialog extends PopupFragment {
    private List<String> images;
    private int imageIndex;
    private Button rightButton;
    /**
     * One instance lives as long as the dialog, so each onCreateView reconfigures this same
     * fragment rather than a new one.
     */
    private final ViewImagesFragment viewImagesFragment = new ViewImagesFragment();
    private String title;

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setImages(String[] images) {
        // Arrays.asList wraps the array in a fixed-size list without copying it;
        // ViewImagesFragment.setImages later copies the non-empty entries into its own list.
        this.images = Arrays.asList(images);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ViewImagesDialog() {
        super();
        setCancelable(true);
    }

    public void setRightButton(Button button) {
        this.rightButton = button;
    }

    @Override
    protected float getDisplayWidthPercent() {
        // Tablets get 70% of the display width and other devices the full width; height is always
        // 95%.
        return ICDevice.isTablet() ? 0.70f : 1.0f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.95f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.popup_container, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();

        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // If setRightButton was never called, null is passed through as the right button.
        viewImagesFragment.getNavigationItem().setRightButton(rightButton);

        viewImagesFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        viewImagesFragment.getNavigationItem().setLeftButton(closeButton);
        viewImagesFragment.getNavigationItem().setTitle(getTitle());
        viewImagesFragment.setImages(getImages());
        viewImagesFragment.setImageIndex(getImageIndex());

        // Pushed without animation so the first screen appears with no transition.
        navigationFragment.pushFragmentAnimated(viewImagesFragment, false);

        // replace swaps out whatever the container already holds, so a rebuilt view does not stack
        // a second navigation fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.container, navigationFragment).commit();

        return view;
    }
}
