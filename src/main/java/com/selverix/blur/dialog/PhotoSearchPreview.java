/*
 * Shows one search-result image full screen, with its title and the host of its source page, and
 * hands the image to the hosting activity when the user picks it. setImage must run before the
 * view is created; if no image is set, only the close button is wired. Clicks cast the activity to
 * GalleryActivity, so the dialog must be hosted there. Picking and closing both go to that
 * activity's methods rather than dismissing the dialog directly. show commits its own transaction
 * allowing state loss.
 */
package com.selverix.blur.dialog;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.R;
import com.selverix.blur.model.Image;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class PhotoSearchPreview extends DialogFragment {

    /**
     * Set through setImage before onCreateView; the click listeners read this field when clicked,
     * not when created.
     */
    private Image image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen black theme with no title bar, so the preview covers the whole screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.preview_layout, container, false);
        ImageView imageview = view.findViewById(R.id.imageView);
        if (image != null) {
            // Glide decodes the thumbnail URL as a bitmap with its target size overridden to 1980
            // by 1980 pixels, instead of the ImageView's measured size.
            Glide.with(getActivity()).asBitmap().apply(new RequestOptions().override(1980, 1980)).load(image.thumbnailUrl).into(imageview);
            TextView title = view.findViewById(R.id.title);
            title.setText(image.name);
            TextView url = view.findViewById(R.id.url);
            // Only the host part of the page URL is displayed; the full URL is used when the text
            // is tapped.
            url.setText(parseHost(image.hostPageUrl));
            // ORing the flag adds the underline while keeping whatever paint flags the text view
            // already has.
            url.setPaintFlags(url.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            url.setMovementMethod(LinkMovementMethod.getInstance());
            url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting the browser intent can fail, for example when no app handles it;
                    // the failure is recorded in Crashlytics instead of crashing.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(image.hostPageUrl));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            View useImage = view.findViewById(R.id.useImage);
            useImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getActivity is null once the fragment is detached; the click is then ignored
                    // instead of failing on the cast.
                    if (getActivity() == null) {
                        return;
                    }
                    ((GalleryActivity) getActivity()).onImageSelected(image);
                }
            });
        }
        View close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                ((GalleryActivity) getActivity()).dismissPhotoPreview();
            }
        });
        return view;
    }

    private String parseHost(String url) {
        try {
            int start = url.indexOf("://");
            String afterScheme = url.substring(start + 3) + "/";
            int hostEnd = afterScheme.indexOf("/");
            return afterScheme.substring(0, hostEnd);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return url;
        }
    }

    /**
     * Static accessor for the private image field, taking the dialog as a parameter.
     */
    public static Image getImage(PhotoSearchPreview preview) {
        return preview.image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Adds the dialog through its own transaction; an IllegalStateException is reported instead of thrown
        try {
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            if (getActivity() != null) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
