package app.segmentation;


import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Class adapter designed to adjust gallery grid view to gallery data
 *
 */
public class GalleryAdapter extends RecyclerView.Adapter {

	/**
	 * Holds ImageGroup entries; may be null, which getItemCount reports as zero items.
	 */
	public List items; // images aggregated data

	// reference for getting context
	public WeakReference activityRef;


	/**
	 * Required data
	 * @param items image groups to display
	 * @param activity gallery activity
	 */
	public GalleryAdapter(List items, GalleryActivity activity) {
		this.items = items;
		// Weak so the adapter does not keep the activity alive; getActivity can therefore return
		// null.
		activityRef = new WeakReference<>(activity);
	}


	@Override
	public int getItemCount() {
		// A null list counts as empty instead of failing.
		if (items == null) return 0;
		return items.size();
	}


	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

		// The cast holds because onCreateViewHolder only creates GalleryViewHolder; items must
		// likewise hold only ImageGroup entries.
		final GalleryViewHolder vh = (GalleryViewHolder) holder;
		final ImageGroup imageGroup = (ImageGroup) items.get(position);

		// holds images count
		int counter = 0;

		// load images to appropriate position
		for (final String uri : (List<String>) imageGroup.getPaths()) {
			// counter is the 1-based slot number: the first path goes to slot 1 and the eighth to
			// slot 8, and any further path would match no case and not be shown.
			counter++; // increment counter

			// Case order does not matter; each counter value picks the image and card of the same
			// number.
			switch (counter) {
				case 1:

					// load image to the view
					Glide.with(getActivity())
							.asBitmap()
							.apply(new RequestOptions().override(128, 128))
							.load(uri)
							.into(vh.image1);

					// bind click listener to the image
					bindClickListener(vh.image1, uri);

					// set image and card visible
					vh.image1.setVisibility(View.VISIBLE);
					// Visibility is set again on every bind because a recycled holder may have had
					// this slot hidden for a shorter group.
					vh.card1.setVisibility(View.VISIBLE);
					break;
				case 2:

					// load image to the view
					Glide.with(getActivity())
							.asBitmap()
							.apply(new RequestOptions().override(128, 128))
							.load(uri)
							.into(vh.image2);

					// bind click listener to the image
					bindClickListener(vh.image2, uri);

					// set image and card visible
					vh.image2.setVisibility(View.VISIBLE);
					vh.card2.setVisibility(View.VISIBLE);
					break;
				case 8:

					// load image to the view
					Glide.with(getActivity())
							.asBitmap()
							.apply(new RequestOptions().override(128, 128))
							.load(uri)
							.into(vh.image8);

					// bind click listener to the image
					bindClickListener(vh.image8, uri);

					// set image and card visible
					vh.image8.setVisibility(View.VISIBLE);
					vh.card8.setVisibility(View.VISIBLE);
					break;
				case 7:

					// load image to the view
					Glide.with(getActivity())
							.asBitmap()
							.apply(new RequestOptions().override(128, 128))
							.load(uri)
							.into(vh.image7);

					// bind click listener to the image
					bindClickListener(vh.image7, uri);

					// set image and card visible
					vh.image7.setVisibility(View.VISIBLE);
					vh.card7.setVisibility(View.VISIBLE);
					break;
				case 6:

					// load image to the view
					Glide.with(getActivity())
							.asBitmap()
							.apply(new RequestOptions().override(128, 128))
							.load(uri)
							.into(vh.image6);

					// bind click listener to the image
					bindClickListener(vh.image6, uri);

					// set image and card visible
					vh.image6.setVisibility(View.VISIBLE);
					vh.card6.setVisibility(View.VISIBLE);
					break;
				case 5:

					// load image to the view
					Glide.with(getActivity())
							.asBitmap()
							.apply(new RequestOptions().override(128, 128))
							.load(uri)
							.into(vh.image5);

					// bind click listener to the image
					bindClickListener(vh.image5, uri);

					// set image and card visible
					vh.image5.setVisibility(View.VISIBLE);
					vh.card5.setVisibility(View.VISIBLE);
					break;
				case 4:

					// load image to the view
					Glide.with(getActivity())
							.asBitmap()
							.apply(new RequestOptions().override(128, 128))
							.load(uri)
							.into(vh.image4);

					// bind click listener to the image
					bindClickListener(vh.image4, uri);

					// set image and card visible
					vh.image4.setVisibility(View.VISIBLE);
					vh.card4.setVisibility(View.VISIBLE);
					break;
				case 3:

					// load image to the view
					Glide.with(getActivity())
							.asBitmap()
							.apply(new RequestOptions().override(128, 128))
							.load(uri)
							.into(vh.image3);

					// bind click listener to the image
					bindClickListener(vh.image3, uri);

					// set image and card visible
					vh.image3.setVisibility(View.VISIBLE);
					vh.card3.setVisibility(View.VISIBLE);
					break;
			}
		}


		// hide eighth item if only seven items present
		if (imageGroup.getCount() == 7) {
			// Holders are reused, so slots past the group's count must be hidden here or they keep
			// images from an earlier group. The image is GONE but the card only INVISIBLE, so the
			// card keeps its layout space and the grid keeps its shape. Counts of 8 or 0 hide
			// nothing.
			vh.image8.setVisibility(View.GONE);
			vh.card8.setVisibility(View.INVISIBLE);
		}
		// hide seventh and eighth items if only six items present
		if (imageGroup.getCount() == 6) {
			vh.image7.setVisibility(View.GONE);
			vh.image8.setVisibility(View.GONE);
			vh.card7.setVisibility(View.INVISIBLE);
			vh.card8.setVisibility(View.INVISIBLE);
		}
		// hide sixth, seventh and eighth items if only five items present
		if (imageGroup.getCount() == 5) {
			vh.image6.setVisibility(View.GONE);
			vh.image7.setVisibility(View.GONE);
			vh.image8.setVisibility(View.GONE);
			vh.card6.setVisibility(View.INVISIBLE);
			vh.card7.setVisibility(View.INVISIBLE);
			vh.card8.setVisibility(View.INVISIBLE);
		}
		// hide fifth to eighth items if only four items present
		if (imageGroup.getCount() == 4) {
			vh.image5.setVisibility(View.GONE);
			vh.image6.setVisibility(View.GONE);
			vh.image7.setVisibility(View.GONE);
			vh.image8.setVisibility(View.GONE);
			vh.card5.setVisibility(View.INVISIBLE);
			vh.card6.setVisibility(View.INVISIBLE);
			vh.card7.setVisibility(View.INVISIBLE);
			vh.card8.setVisibility(View.INVISIBLE);
		}
		// hide fourth to eighth items if only three items present
		if (imageGroup.getCount() == 3) {
			vh.image4.setVisibility(View.GONE);
			vh.image5.setVisibility(View.GONE);
			vh.image6.setVisibility(View.GONE);
			vh.image7.setVisibility(View.GONE);
			vh.image8.setVisibility(View.GONE);
			vh.card4.setVisibility(View.INVISIBLE);
			vh.card5.setVisibility(View.INVISIBLE);
			vh.card6.setVisibility(View.INVISIBLE);
			vh.card7.setVisibility(View.INVISIBLE);
			vh.card8.setVisibility(View.INVISIBLE);
		}
		// hide third to eighth items if only two items present
		if (imageGroup.getCount() == 2) {
			vh.image3.setVisibility(View.GONE);
			vh.image4.setVisibility(View.GONE);
			vh.image5.setVisibility(View.GONE);
			vh.image6.setVisibility(View.GONE);
			vh.image7.setVisibility(View.GONE);
			vh.image8.setVisibility(View.GONE);
			vh.card3.setVisibility(View.INVISIBLE);
			vh.card4.setVisibility(View.INVISIBLE);
			vh.card5.setVisibility(View.INVISIBLE);
			vh.card6.setVisibility(View.INVISIBLE);
			vh.card7.setVisibility(View.INVISIBLE);
			vh.card8.setVisibility(View.INVISIBLE);
		}
		// hide second to eighth items if only one item present
		if (imageGroup.getCount() == 1) {
			// A single image leaves only slot 1 visible; every other image and card is hidden.
			vh.image3.setVisibility(View.GONE);
			vh.image2.setVisibility(View.GONE);
			vh.image4.setVisibility(View.GONE);
			vh.image5.setVisibility(View.GONE);
			vh.image6.setVisibility(View.GONE);
			vh.image7.setVisibility(View.GONE);
			vh.image8.setVisibility(View.GONE);
			vh.card2.setVisibility(View.INVISIBLE);
			vh.card3.setVisibility(View.INVISIBLE);
			vh.card4.setVisibility(View.INVISIBLE);
			vh.card5.setVisibility(View.INVISIBLE);
			vh.card6.setVisibility(View.INVISIBLE);
			vh.card7.setVisibility(View.INVISIBLE);
			vh.card8.setVisibility(View.INVISIBLE);
		}
	}


	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the item view itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
		return new GalleryViewHolder(v);
	}


	/**
	 * Appends new images to the end of the adapters list
	 * @param newItems new images data
	 */
	public void addItems(List newItems) {
		// The list is created on the first append when none was given.
		if (items == null) items = new ArrayList<>();

		if (newItems != null) items.addAll(newItems);
	}


	/**
	 * @return reference for the activity
	 */
	public final GalleryActivity getActivity() {
		// Null once the activity has been collected; callers must check.
		return (GalleryActivity) activityRef.get();
	}


	/**
	 * Binds specified view click listeners
	 * @param v view to bind listener
	 * @param uri uri associated with view
	 */
	public final void bindClickListener(View v, final String uri) {

		// listen for image click
		v.setOnClickListener(new View.OnClickListener() {
			// The activity is fetched again at click time since the listener can outlive it.
			@Override
			public void onClick(View v) {

				// do nothing if activity unavailable
				if (getActivity() == null) return;

				// select uri
				getActivity().selectUri(uri);
			}
		});
	}


	/**
	 * Looks up the eight image and card slots once per inflated item, so binds do not search the
	 * view tree.
	 */
	public class GalleryViewHolder extends RecyclerView.ViewHolder {

		public ImageView image1;
		public ImageView image2;
		public ImageView image3;
		public ImageView image4;
		public ImageView image5;
		public ImageView image6;
		public ImageView image7;
		public ImageView image8;
		public CardView card1;
		public CardView card2;
		public CardView card3;
		public CardView card4;
		public CardView card5;
		public CardView card6;
		public CardView card7;
		public CardView card8;
		public TextView title;

		public GalleryViewHolder(@NonNull View v) {
			super(v);

			image1 = (ImageView) v.findViewById(R.id.small_image_1);
			image2 = (ImageView) v.findViewById(R.id.small_image_2);
			image3 = (ImageView) v.findViewById(R.id.small_image_3);
			image4 = (ImageView) v.findViewById(R.id.small_image_4);
			image5 = (ImageView) v.findViewById(R.id.small_image_5);
			image6 = (ImageView) v.findViewById(R.id.small_image_6);
			image7 = (ImageView) v.findViewById(R.id.small_image_7);
			image8 = (ImageView) v.findViewById(R.id.small_image_8);

			title = (TextView) v.findViewById(R.id.gallery_item_title);

			// Card n is shown and hidden together with image n in onBindViewHolder.
			card1 = (CardView) v.findViewById(R.id.cv1);
			card2 = (CardView) v.findViewById(R.id.cv2);
			card3 = (CardView) v.findViewById(R.id.cv3);
			card4 = (CardView) v.findViewById(R.id.cv4);
			card5 = (CardView) v.findViewById(R.id.cv5);
			card6 = (CardView) v.findViewById(R.id.cv6);
			card7 = (CardView) v.findViewById(R.id.cv7);
			card8 = (CardView) v.findViewById(R.id.cv8);
		}
	}
}
