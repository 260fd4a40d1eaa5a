/*
 * Shows image URLs in a ViewPager with left and right arrow buttons. imageIndex is shared by the
 * arrow handlers, the page-change listener and setNavigationForImages, which hides an arrow at
 * either end of the list or when the list is empty. A no-image label appears when no usable URLs
 * remain.
 */
package com.velmeren.UI.Shared.Images;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class ViewImagesFragment extends ICFragment {

    private ViewPager viewPager;
    private MaterialGlyphView leftButton;
    private MaterialGlyphView rightButton;
    private List<String> images;
    private int imageIndex;

    public ViewImagesFragment() {
        super();
        this.images = new ArrayList<>();
    }

    /**
     * Builds a new list instead of clearing the old one, so an adapter made earlier keeps the old
     * list. Null input gives an empty list, and null or empty entries are dropped: ["a", "", null,
     * "b"] becomes ["a", "b"], so later entries shift to lower indices.
     */
    public void setImages(List<String> images) {
        this.images = new ArrayList<>();
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.size(); i++) {
            String imageUrl = images.get(i);
            if (TextUtils.isEmpty(imageUrl)) {
                continue;
            }
            this.images.add(imageUrl);
        }
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_images_fragment, container, false);
        leftButton = view.findViewById(R.id.accessoryViewLeft);
        rightButton = view.findViewById(R.id.accessoryViewRight);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on the first image; the pre-decrement updates imageIndex before the
                // pager moves, so the arrows are refreshed from the new value.
                if(imageIndex == 0) return;
                viewPager.setCurrentItem(--imageIndex);
                setNavigationForImages();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the left button: stops at the last index, e.g. index 2 of 3 images.
                if(imageIndex == (images.size() - 1)) return;
                viewPager.setCurrentItem(++imageIndex);
                setNavigationForImages();
            }
        });
        // Runs before viewPager is assigned, which is fine because it only touches the two arrow
        // views.
        setNavigationForImages();
        viewPager = view.findViewById(R.id.imagePager);
        NetworkImageViewPagerAdapter adapter = new NetworkImageViewPagerAdapter(getActivity(), images);
        viewPager.setAdapter(adapter);
        // The listener is added afterwards, so this initial jump does not reach onPageSelected;
        // the arrows were already set from imageIndex above.
        viewPager.setCurrentItem(imageIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps imageIndex in step with swipes so the arrow buttons step from the page
                // actually shown.
                imageIndex = position;
                setNavigationForImages();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        TextView noImageLabel = view.findViewById(R.id.noImageView);
        // Checked after filtering, so a list holding only empty strings also shows the label.
        noImageLabel.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    private void setNavigationForImages() {
        // With one image, index 0 is both first and last, so both arrows are hidden.
        leftButton.setVisibility((images.isEmpty() || imageIndex == 0) ? View.GONE : View.VISIBLE);
        rightButton.setVisibility((images.isEmpty() || imageIndex == (images.size() - 1)) ? View.GONE : View.VISIBLE);
    }
}
