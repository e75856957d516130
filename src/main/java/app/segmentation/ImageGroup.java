package app.segmentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregates in one entity image location of up to eight sequential images
 *
 *
 */
public class ImageGroup {

	/** image locations */
	public String path1;
	public String path2;
	public String path3;
	public String path4;
	public String path5;
	public String path6;
	public String path7;
	public String path8;

	/** counts image locations provided */
	public int count;


	public ImageGroup() {

	}


	/**
	 * Adds image location to a first location fields that is not occupied yet
	 * @param path image location
	 */
	public void addPath(String path) {

		// if first path location is empty, add this image to the first location
		if (path1 == null || path1.isEmpty()) {
			// Slots fill in order from 1 to 8; a slot holding null or an empty string counts as
			// free.
			path1 = path;
			count++;
			return;
		}

		// if second location is empty, add this image to the second one
		if (path2 == null || path2.isEmpty()) {
			path2 = path;
			count++;
			return;
		}

		// if third location is empty, add this image to the third one
		if (path3 == null || path3.isEmpty()) {
			path3 = path;
			count++;
			return;
		}

		// if fourth location is empty, add this image to the fourth one
		if (path4 == null || path4.isEmpty()) {
			path4 = path;
			count++;
			return;
		}

		// if fifth location is empty, add this image to the fifth one
		if (path5 == null || path5.isEmpty()) {
			path5 = path;
			count++;
			return;
		}

		if (path6 == null || path6.isEmpty()) {
			path6 = path;
			count++;
			return;
		}

		if (path7 == null || path7.isEmpty()) {
			path7 = path;
			count++;
			return;
		}

		// When all eight slots are taken, the path is dropped and count stays at 8.
		if (path8 == null || path8.isEmpty()) {
			path8 = path;
			count++;
			return;
		}
	}


	/**
	 * @return list of non empty image locations in the given order.
	 */
	public List getPaths() {

		// Only non-empty slots are returned, in slot order; count is only the initial capacity.
		List paths = new ArrayList(count);

		if (path1 != null && !path1.isEmpty()) paths.add(path1);
		if (path2 != null && !path2.isEmpty()) paths.add(path2);
		if (path3 != null && !path3.isEmpty()) paths.add(path3);
		if (path4 != null && !path4.isEmpty()) paths.add(path4);
		if (path5 != null && !path5.isEmpty()) paths.add(path5);
		if (path6 != null && !path6.isEmpty()) paths.add(path6);
		if (path7 != null && !path7.isEmpty()) paths.add(path7);
		if (path8 != null && !path8.isEmpty()) paths.add(path8);

		return paths;
	}


	public boolean isEmpty() {
		// Based on count, not on the slots themselves.
		return count == 0;
	}


	public int getCount(){
		return count;
	}
}
