/*
 * Holds up to eight images in fixed slots that are filled front to back, with count tracking how
 * many have been added. It hands the images out in slot order, which the grid adapter uses to fill
 * a row.
 */
package app.normeren;

import com.selverix.blur.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImageGroup {
    /**
     * Number of images added, from 0 to 8; only add raises it, and size and isEmpty both read it.
     */
    public int count;

    public Image image1;
    public Image image2;
    public Image image3;
    public Image image4;
    public Image image5;
    public Image image6;
    public Image image7;
    public Image image8;

    // fills the first free slot; once all eight are taken the image is dropped
    public void add(Image image) {
        if (image1 == null) {
            image1 = image;
            count += 1;
            return;
        }

        if (image2 == null) {
            image2 = image;
            count += 1;
            return;
        }

        if (image3 == null) {
            image3 = image;
            count += 1;
            return;
        }

        if (image4 == null) {
            image4 = image;
            count += 1;
            return;
        }

        if (image5 == null) {
            image5 = image;
            count += 1;
            return;
        }

        if (image6 == null) {
            image6 = image;
            count += 1;
            return;
        }

        if (image7 == null) {
            image7 = image;
            count += 1;
            return;
        }

        if (image8 == null) {
            image8 = image;
            count += 1;
            return;
        }
    }

    /**
     * Collects the non-null slots in order 1 to 8 into a list sized to count. A group built
     * through add has no gaps, so list index i is slot i + 1.
     */
    public List<Image> toList() {
        List<Image> list = new ArrayList<>(count);

        if (image1 != null)
            list.add(image1);

        if (image2 != null)
            list.add(image2);

        if (image3 != null)
            list.add(image3);

        if (image4 != null)
            list.add(image4);

        if (image5 != null)
            list.add(image5);

        if (image6 != null)
            list.add(image6);

        if (image7 != null)
            list.add(image7);

        if (image8 != null)
            list.add(image8);

        return list;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public int size() {
        return count;
    }
}
