/*
 * Supplies ViewPager pages, one per URL in the given list, which is kept by reference rather than
 * copied. Each page inflates the image layout, hands its URL and the shared image loader to the
 * rounded image view, and attaches itself to the container. The page view doubles as the key
 * object, so isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.velmeren.UI.Shared.Images;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.RoundedCornersImageView;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;

import java.util.List;

public class NetworkImageViewPagerAdapter extends PagerAdapter {
    private final LayoutInflater mLayoutInflater;
    private final List<String> images;

    public NetworkImageViewPagerAdapter(Context context, List<String> images) {
        this.images = images;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = mLayoutInflater.inflate(R.layout.view_images_fragment, container, false);
        RoundedCornersImageView networkImageView = layout.findViewById(R.id.networkImageView);

        // A position at or past the list end still gets a page, just with no image URL set.
        if (images.size() > position) {
            String url = images.get(position);
            networkImageView.setImageUrl(url, ImageLoadingManager.getImageLoader());
        }

        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast needs the object from instantiateItem, the inflated root view, to be a
        // RelativeLayout, or a ClassCastException is thrown.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
