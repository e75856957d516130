/*
 * Feeds a ViewPager with four fixed feature pages, each inflated from pro_feature with an icon and
 * a title taken from a ProItem. The page key is the view itself, so identity comparison matches
 * pages to keys. disableWatermark swaps the content of the third item; since pages read their item
 * when inflated, the change shows only in pages created afterwards.
 */
package com.selverix.blur.dialog;

import androidx.viewpager.widget.PagerAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selverix.blur.R;
import com.selverix.blur.model.ProItem;

import java.util.ArrayList;
import java.util.List;

public class ProDialogFeaturesAdapter extends PagerAdapter {

    /**
     * Double-brace initialization builds an anonymous ArrayList subclass. The insertion order sets
     * the page positions 0 to 3, and disableWatermark depends on the watermark item being at index
     * 2.
     */
    public List<ProItem> items = new ArrayList<ProItem>() {{
        add(new ProItem(R.drawable.large_removeads, R.string.remove_ads));
        add(new ProItem(R.drawable.large_noam, R.string.no_annoying_messages));
        add(new ProItem(R.drawable.large_watermark, R.string.watermark));
        add(new ProItem(R.drawable.large_moreads, R.string.and_more));
    }};

    public Context context;

    public ProDialogFeaturesAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view as its key, so a page belongs to a key only when they
        // are the same object.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = createDefaultItems(container, position);
        // The adapter adds the page itself and returns it as the key that destroyItem later
        // receives.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast needs pro_feature's root to be a LinearLayout; any other root throws
        // ClassCastException here.
        container.removeView((LinearLayout) object);
    }

    private View createDefaultItem(ViewGroup container, ProItem item) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.pro_feature, container, false);
        TextView title = view.findViewById(R.id.textViewFeature);
        title.setText(item.getTitle());
        ImageView imageFeature = view.findViewById(R.id.imageFeature);
        imageFeature.setImageResource(item.getImageID());
        return view;
    }

    private View createDefaultItems(ViewGroup container, int position) {
        return createDefaultItem(container, items.get(position));
    }

    /**
     * Takes a string resource id for the new title and sets the icon to large_reborn, always on
     * index 2.
     */
    public void disableWatermark(int title) {
        items.get(2).setTitle(title);
        items.get(2).setImageID(R.drawable.large_reborn);
    }
}
