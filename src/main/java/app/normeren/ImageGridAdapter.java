/*
 * Shows image groups in a RecyclerView, one row per ImageGroup, where each row has eight thumbnail
 * slots, each made of an ImageView and a CardView. onBindViewHolder walks a group's images in
 * order, loads each one into the next slot with Glide at 128x128 and sets a click that opens the
 * activity's photo preview, then hides the slots the group leaves empty. The activity is held only
 * through a WeakReference, so binding and clicks read it again each time. updateItems refills the
 * list and asks the RecyclerView to rebind every row.
 */
package app.normeren;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.R;
import com.selverix.blur.model.Image;

import java.lang.ref.WeakReference;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.GridViewHolder> {

    /**
     * Backing list with one ImageGroup per row. When this list is not null, updateItems clears and
     * refills this same object rather than replacing it, so a list passed to the constructor is
     * changed in place.
     */
    public List<ImageGroup> items;

    /**
     * Weak so the adapter does not keep the activity alive; get() returns null once the activity
     * has been collected.
     */
    public WeakReference<GalleryActivity> activityRef;

    public ImageGridAdapter(List<ImageGroup> items, GalleryActivity activity) {
        this.items = items;
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns the activity or null; callers read it again at each use instead of keeping it.
     */
    private GalleryActivity getActivity() {
        return activityRef.get();
    }

    /**
     * Inflates one row from image_recycle_item with attachToRoot false, because the RecyclerView
     * attaches the row itself; the holder looks up all sixteen slot views once here.
     */
    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View photoView = inflater.inflate(R.layout.image_recycle_item, parent, false);
        return new GridViewHolder(photoView);
    }

    /**
     * Binds a row in two passes: the loop fills slots 1, 2, ... in toList order and makes them
     * visible and clickable, then a branch on the group's size hides the unused tail. Holders are
     * recycled, so both passes are needed: a row that last showed five images and now shows three
     * gets slots 1 to 3 set visible by the loop and slots 4 to 8 hidden by the size == 3 branch.
     */
    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        ImageGroup group = items.get(position);
        // slot is pre-incremented in the switch, so the first image lands in case 1; toList yields
        // at most eight images, one for each case.
        int slot = 0;
        for (Image image : group.toList()) {
            switch (++slot) {
                case 1: {
                    // Glide ties the load to the activity's lifecycle; override(128, 128) decodes
                    // the thumbnail at that size rather than at the image's full size.
                    Glide.with(getActivity()).asBitmap()
                            .apply(new RequestOptions().override(128, 128))
                            .load(image.thumbnailUrl)
                            .into(holder.imageView1);
                    // The listener captures this image, so rebinding a recycled holder replaces
                    // the slot's previous click target.
                    bindClick(holder.imageView1, image);
                    holder.imageView1.setVisibility(View.VISIBLE);
                    holder.cardView1.setVisibility(View.VISIBLE);
                    break;
                }
                case 2: {
                    Glide.with(getActivity()).asBitmap()
                            .apply(new RequestOptions().override(128, 128))
                            .load(image.thumbnailUrl)
                            .into(holder.imageView2);
                    bindClick(holder.imageView2, image);
                    holder.imageView2.setVisibility(View.VISIBLE);
                    holder.cardView2.setVisibility(View.VISIBLE);
                    break;
                }
                case 3: {
                    Glide.with(getActivity()).asBitmap()
                            .apply(new RequestOptions().override(128, 128))
                            .load(image.thumbnailUrl)
                            .into(holder.imageView3);
                    bindClick(holder.imageView3, image);
                    holder.imageView3.setVisibility(View.VISIBLE);
                    holder.cardView3.setVisibility(View.VISIBLE);
                    break;
                }
                case 4: {
                    Glide.with(getActivity()).asBitmap()
                            .apply(new RequestOptions().override(128, 128))
                            .load(image.thumbnailUrl)
                            .into(holder.imageView4);
                    bindClick(holder.imageView4, image);
                    holder.imageView4.setVisibility(View.VISIBLE);
                    holder.cardView4.setVisibility(View.VISIBLE);
                    break;
                }
                case 5: {
                    Glide.with(getActivity()).asBitmap()
                            .apply(new RequestOptions().override(128, 128))
                            .load(image.thumbnailUrl)
                            .into(holder.imageView5);
                    bindClick(holder.imageView5, image);
                    holder.imageView5.setVisibility(View.VISIBLE);
                    holder.cardView5.setVisibility(View.VISIBLE);
                    break;
                }
                case 6: {
                    Glide.with(getActivity()).asBitmap()
                            .apply(new RequestOptions().override(128, 128))
                            .load(image.thumbnailUrl)
                            .into(holder.imageView6);
                    bindClick(holder.imageView6, image);
                    holder.imageView6.setVisibility(View.VISIBLE);
                    holder.cardView6.setVisibility(View.VISIBLE);
                    break;
                }
                case 7: {
                    Glide.with(getActivity()).asBitmap()
                            .apply(new RequestOptions().override(128, 128))
                            .load(image.thumbnailUrl)
                            .into(holder.imageView7);
                    bindClick(holder.imageView7, image);
                    holder.imageView7.setVisibility(View.VISIBLE);
                    holder.cardView7.setVisibility(View.VISIBLE);
                    break;
                }
                // Slot 8 is the last; a group never holds a ninth image because ImageGroup.add
                // drops images past eight.
                case 8: {
                    Glide.with(getActivity()).asBitmap()
                            .apply(new RequestOptions().override(128, 128))
                            .load(image.thumbnailUrl)
                            .into(holder.imageView8);
                    bindClick(holder.imageView8, image);
                    holder.imageView8.setVisibility(View.VISIBLE);
                    holder.cardView8.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        // hide the slots this group leaves empty
        if (group.size() == 7) {
            // Image views go GONE while their cards only go INVISIBLE, so the empty cards still
            // take up their space in the layout. Each branch hides every slot above the group's
            // size, and a full group of eight matches no branch because the loop has already shown
            // all slots.
            holder.imageView8.setVisibility(View.GONE);
            holder.cardView8.setVisibility(View.INVISIBLE);
        }
        // Example: size 6 leaves slots 7 and 8 unused, so both views and both cards are hidden.
        if (group.size() == 6) {
            holder.imageView7.setVisibility(View.GONE);
            holder.imageView8.setVisibility(View.GONE);
            holder.cardView7.setVisibility(View.INVISIBLE);
            holder.cardView8.setVisibility(View.INVISIBLE);
        }
        if (group.size() == 5) {
            holder.imageView6.setVisibility(View.GONE);
            holder.imageView7.setVisibility(View.GONE);
            holder.imageView8.setVisibility(View.GONE);
            holder.cardView6.setVisibility(View.INVISIBLE);
            holder.cardView7.setVisibility(View.INVISIBLE);
            holder.cardView8.setVisibility(View.INVISIBLE);
        }
        if (group.size() == 4) {
            holder.imageView5.setVisibility(View.GONE);
            holder.imageView6.setVisibility(View.GONE);
            holder.imageView7.setVisibility(View.GONE);
            holder.imageView8.setVisibility(View.GONE);
            holder.cardView5.setVisibility(View.INVISIBLE);
            holder.cardView6.setVisibility(View.INVISIBLE);
            holder.cardView7.setVisibility(View.INVISIBLE);
            holder.cardView8.setVisibility(View.INVISIBLE);
        }
        if (group.size() == 3) {
            holder.imageView4.setVisibility(View.GONE);
            holder.imageView5.setVisibility(View.GONE);
            holder.imageView6.setVisibility(View.GONE);
            holder.imageView7.setVisibility(View.GONE);
            holder.imageView8.setVisibility(View.GONE);
            holder.cardView4.setVisibility(View.INVISIBLE);
            holder.cardView5.setVisibility(View.INVISIBLE);
            holder.cardView6.setVisibility(View.INVISIBLE);
            holder.cardView7.setVisibility(View.INVISIBLE);
            holder.cardView8.setVisibility(View.INVISIBLE);
        }
        if (group.size() == 2) {
            holder.imageView3.setVisibility(View.GONE);
            holder.imageView4.setVisibility(View.GONE);
            holder.imageView5.setVisibility(View.GONE);
            holder.imageView6.setVisibility(View.GONE);
            holder.imageView7.setVisibility(View.GONE);
            holder.imageView8.setVisibility(View.GONE);
            holder.cardView3.setVisibility(View.INVISIBLE);
            holder.cardView4.setVisibility(View.INVISIBLE);
            holder.cardView5.setVisibility(View.INVISIBLE);
            holder.cardView6.setVisibility(View.INVISIBLE);
            holder.cardView7.setVisibility(View.INVISIBLE);
            holder.cardView8.setVisibility(View.INVISIBLE);
        }
        // Size 1 keeps only slot 1. The image views are hidden in the order 3, 2, 4, ..., which
        // changes nothing because all seven are set GONE.
        if (group.size() == 1) {
            holder.imageView3.setVisibility(View.GONE);
            holder.imageView2.setVisibility(View.GONE);
            holder.imageView4.setVisibility(View.GONE);
            holder.imageView5.setVisibility(View.GONE);
            holder.imageView6.setVisibility(View.GONE);
            holder.imageView7.setVisibility(View.GONE);
            holder.imageView8.setVisibility(View.GONE);
            holder.cardView2.setVisibility(View.INVISIBLE);
            holder.cardView3.setVisibility(View.INVISIBLE);
            holder.cardView4.setVisibility(View.INVISIBLE);
            holder.cardView5.setVisibility(View.INVISIBLE);
            holder.cardView6.setVisibility(View.INVISIBLE);
            holder.cardView7.setVisibility(View.INVISIBLE);
            holder.cardView8.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null list is reported as zero rows instead of throwing.
     */
    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Holds the sixteen views of one row; imageViewN pairs with cardViewN for slot N.
     */
    public class GridViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView1;
        public ImageView imageView2;
        public ImageView imageView3;
        public ImageView imageView4;
        public ImageView imageView5;
        public ImageView imageView6;
        public ImageView imageView7;
        public ImageView imageView8;
        public CardView cardView1;
        public CardView cardView2;
        public CardView cardView3;
        public CardView cardView4;
        public CardView cardView5;
        public CardView cardView6;
        public CardView cardView7;
        public CardView cardView8;

        public GridViewHolder(View itemView) {
            super(itemView);
            // Image ids count from zero, so top_query_image_0 is slot 1.
            imageView1 = itemView.findViewById(R.id.top_query_image_0);
            imageView2 = itemView.findViewById(R.id.top_query_image_1);
            imageView3 = itemView.findViewById(R.id.top_query_image_2);
            imageView4 = itemView.findViewById(R.id.top_query_image_3);
            imageView5 = itemView.findViewById(R.id.top_query_image_4);
            imageView6 = itemView.findViewById(R.id.top_query_image_5);
            imageView7 = itemView.findViewById(R.id.top_query_image_6);
            imageView8 = itemView.findViewById(R.id.top_query_image_7);
            // Card ids count from one, so top_card_1 is slot 1.
            cardView1 = itemView.findViewById(R.id.top_card_1);
            cardView2 = itemView.findViewById(R.id.top_card_2);
            cardView3 = itemView.findViewById(R.id.top_card_3);
            cardView4 = itemView.findViewById(R.id.top_card_4);
            cardView5 = itemView.findViewById(R.id.top_card_5);
            cardView6 = itemView.findViewById(R.id.top_card_6);
            cardView7 = itemView.findViewById(R.id.top_card_7);
            cardView8 = itemView.findViewById(R.id.top_card_8);
        }
    }

    /**
     * On click, the activity is looked up again and the click is ignored if the activity is gone;
     * otherwise this image is handed to showPhotoPreview.
     */
    public final void bindClick(View view, final Image image) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() == null) {
                    return;
                }
                getActivity().showPhotoPreview(image);
            }
        });
    }

    /**
     * Null or empty input is ignored and the current rows stay as they are. Otherwise the new
     * groups are copied into the existing list, or the given list is adopted when there is none.
     * notifyDataSetChanged then rebinds all rows, since no change is tracked per item.
     */
    public void updateItems(List<ImageGroup> items) {
        if (items == null || items.size() == 0) {
            return;
        }

        if (this.items != null) {
            this.items.clear();
            this.items.addAll(items);
        } else {
            this.items = items;
        }

        notifyDataSetChanged();
    }
}
