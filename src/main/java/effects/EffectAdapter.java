package effects;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.selverix.blur.R;
import com.selverix.blur.SmartProcessingActivity;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.model.PreviewItem;

import java.util.List;

/**
 * The editor's effect strip: one square tile per {@link PreviewItem} (filter previews, background
 * or overlay thumbnails). Each tile's tag is its position as text and a tap goes to
 * {@link SmartProcessingActivity#previewGalleryClick(View)}. Tiles above the free limit show a
 * lock unless the user is ad-free or unlocked that position with a reward.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectItem> {

    private static final int TILE_DP = 64;
    private static final int MARGIN_DP = 4;
    private static final int LOCK_DP = 18;

    private final SmartProcessingActivity activity;
    private final List<PreviewItem> items;
    private final int freeLimit;
    private final List<Integer> unlockedPositions;
    private Integer selectedPosition;

    private EffectItem selectedItem;
    private EffectItem previousItem;

    /**
     * searchEnabled and rewardedEnabled are passed by the editor but change nothing in the tiles:
     * the lock is the same whether the position opens by reward or by pro.
     */
    public EffectAdapter(SmartProcessingActivity activity, List<PreviewItem> items, int freeLimit, List<Integer> unlockedPositions, Integer selectedPosition, boolean searchEnabled, boolean rewardedEnabled) {
        this.activity = activity;
        this.items = items;
        this.freeLimit = freeLimit;
        this.unlockedPositions = unlockedPositions;
        this.selectedPosition = selectedPosition;
    }

    /**
     * The remote image index of the tile at this position.
     */
    public int getEffectIndex(int position) {
        return items.get(position).getIndex();
    }

    /**
     * The tile that was highlighted before the last tap, or null.
     */
    public EffectItem getPreviousItem() {
        return previousItem;
    }

    /**
     * The tile tapped last (or the one selected when the list was built), or null.
     */
    public EffectItem getSelectedItem() {
        return selectedItem;
    }

    @Override
    public EffectItem onCreateViewHolder(ViewGroup parent, int viewType) {
        int tile = dp(TILE_DP);
        int margin = dp(MARGIN_DP);
        FrameLayout frame = new FrameLayout(parent.getContext());
        RecyclerView.LayoutParams frameParams = new RecyclerView.LayoutParams(tile, tile);
        frameParams.setMargins(margin, margin, margin, margin);
        frame.setLayoutParams(frameParams);
        frame.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);

        ImageView preview = new ImageView(parent.getContext());
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView lock = new ImageView(parent.getContext());
        lock.setImageResource(R.drawable.pro_tool_icon);
        FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(dp(LOCK_DP), dp(LOCK_DP), Gravity.TOP | Gravity.END);
        frame.addView(lock, lockParams);
        return new EffectItem(frame, preview, lock);
    }

    @Override
    public void onBindViewHolder(EffectItem holder, int position) {
        PreviewItem item = items.get(position);
        holder.preview.setImageBitmap(item.getBitmap());
        holder.itemView.setTag(String.valueOf(position));
        holder.lock.setVisibility(isLocked(position) ? View.VISIBLE : View.GONE);
        if (selectedPosition != null && selectedPosition == position) {
            holder.itemView.setBackgroundResource(R.drawable.border);
            selectedItem = holder;
        } else {
            holder.itemView.setBackground(null);
        }
        holder.itemView.setOnClickListener(v -> {
            previousItem = selectedItem;
            selectedItem = holder;
            selectedPosition = holder.getAdapterPosition();
            activity.previewGalleryClick(v);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private boolean isLocked(int position) {
        return position > freeLimit && !unlockedPositions.contains(position) && !AdsManager.isAdFree(activity);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics()));
    }

    /**
     * One tile; its view is the anchor of the effect tooltips.
     */
    public static class EffectItem extends RecyclerView.ViewHolder {
        final ImageView preview;
        final ImageView lock;

        EffectItem(View itemView, ImageView preview, ImageView lock) {
            super(itemView);
            this.preview = preview;
            this.lock = lock;
        }

        public View getAnchorView() {
            return itemView;
        }
    }
}
