package app.segmentation;

import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Updates gallery view adding new images each time data is present
 *
 */
public class ImageLoadTask extends AsyncTask<Void, Void, List> {

	/**
	 * Shared with the caller; its loading flag is set before the query and cleared after results
	 * are handled.
	 */
	public final MediaStoreQuery loader; // loader that queries media store for new images

	// reference to gallery activity for gallery update
	public final WeakReference activityRef;

	/**
	 * Creates a new task for updating gallery with available images
	 * @param loader media store loader
	 * @param galleryActivity gallery activity to update
	 */
	public ImageLoadTask(MediaStoreQuery loader, GalleryActivity galleryActivity) {
		this.loader = loader;
		this.activityRef = new WeakReference<>(galleryActivity);
	}


	/**
	 * Runs on the main thread before doInBackground, so the flag is set before the task does any
	 * work.
	 */
	@Override
	public void onPreExecute() {
		// prevent consumer from querying loader again
		// indicate loader is occupied
		loader.setLoading(true);
	}


	/**
	 * Runs off the main thread; the activity is read through the weak reference and can be null by
	 * then.
	 */
	@Override
	public List doInBackground(Void... voids) {

		// load new images data from media store
		return loadImages();
	}


	/**
	 * Runs on the main thread, so the adapter and RecyclerView can be touched; showResults clears
	 * the loading flag even when nothing is shown.
	 */
	@Override
	public void onPostExecute(List images) {
		// show new images
		showResults(images);
	}


	/**
	 * Loads and aggregates new images data
	 * @return list of aggregated images data
	 */
	private List loadImages() {
		return loader.groupImages(getActivity());
	}


	/**
	 * @return reference for the associated activity
	 */
	public final GalleryActivity getActivity() {
		return (GalleryActivity) activityRef.get();
	}


	/**
	 * Displays new images data in gallery view
	 * @param images image data to display
	 */
	protected void showResults(List images) {

		// check if loading results require updating gallery
		if (getActivity() != null && images != null && !images.isEmpty()) {

			// update gallery
			// gather recycler view to update
			RecyclerView rvGallery = (RecyclerView) getActivity().findViewById(R.id.gallery_recycler);

			// gather gallery view data adapter
			GalleryAdapter adapter = (GalleryAdapter) rvGallery.getAdapter();

			// calculate items count before appending new items
			int itemsCount = adapter.getItemCount();

			// append new items to existing ones
			adapter.addItems(images);
			// The range starts at the old end: with 5 groups present and 3 added, positions 5 to 7
			// are inserted.
			adapter.notifyItemRangeInserted(itemsCount, images.size());
		}

		// indicate loader is free
		loader.setLoading(false);
	}
}
