/*
 * Shows top queries as tappable tags on the gallery screen. onResult renders only a non-empty
 * response for a present activity. renderQueries rebuilds the TagLayout with one inflated tag per
 * query and then reveals the search input. Tapping a tag highlights it if the previous task has
 * finished, and it always starts a search through the activity with the tag's text and language.
 */
package app.normeren;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.R;
import com.selverix.blur.model.QueriesType;
import com.selverix.blur.model.TopQueriesResponse;
import com.selverix.blur.util.TagLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class TopQueriesRenderer implements ResultListener {

    @Override
    public void onResult(TopQueriesResponse response, GalleryActivity activity) {
        if (activity != null && response != null
                && response.getQueries() != null
                && !response.getQueries().isEmpty()) {
            renderQueries(activity, response);
        }
    }

    public static void renderQueries(final GalleryActivity activity, final TopQueriesResponse response) {
        // An exception, such as a missing view, is recorded and stops rendering at that point;
        // tags added so far stay in place and the search input stays hidden.
        try {
            final TagLayout tagLayout = activity.findViewById(R.id.tags);
            tagLayout.removeAllViews();

            LayoutInflater inflater = activity.getLayoutInflater();
            for (final String query : response.getQueries()) {
                View tagRoot = inflater.inflate(R.layout.tag_text_top, null, false);
                final TextView textView = tagRoot.findViewById(R.id.tag);
                // Each tag starts with the device language.
                String language = Locale.getDefault().getLanguage();
                String queryText = query;
                // For BLUR, a query stored as text-language is split: "sunset-de" gives text
                // "sunset" and language "de". "old-town-fr" splits into three parts, so it stays
                // whole with the device language.
                if (QueriesType.BLUR.equals(activity.getQueriesType())) {
                    String[] split = query.split("-");
                    if (split.length == 2) {
                        queryText = split[0];
                        language = split[1];
                    }
                }

                // Copied into final locals so each click listener captures its own tag's values.
                final String clickQuery = queryText;
                textView.setText(clickQuery);
                final String clickLanguage = language;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            // The highlight comes first, and the search then runs even when
                            // markSelected skipped the highlight.
                            markSelected(textView, tagLayout, activity);
                            openQuery(activity, clickQuery, clickLanguage);
                        }
                    }
                });
                tagLayout.addView(tagRoot);
            }

            final View searchInputLayout = activity.findViewById(R.id.search_input_layout);
            searchInputLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void markSelected(TextView view, TagLayout tagLayout, GalleryActivity activity) {
        // While the previous task is still running, the current highlight is left as it is.
        if (activity.isPreviousTaskFinished()) {
            resetTagBackgrounds(tagLayout);
            view.setBackgroundResource(R.drawable.layout_preset_background);
        }
    }


    public static void resetTagBackgrounds(View parent) {
        if (!(parent instanceof ViewGroup)) {
            List<View> tagViews = new ArrayList<View>();
            tagViews.add(parent);
        } else {
            // For a ViewGroup, each child's tag view gets the rounded_border background, and
            // children without a tag view are skipped.
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                View childView = ((ViewGroup) parent).getChildAt(i);
                if (null != childView) {
                    View lastTagView = childView.findViewById(R.id.tag);
                    if (lastTagView != null) {
                        lastTagView.setBackgroundResource(R.drawable.rounded_border);
                    }
                }
            }
        }
    }

    public static void openQuery(GalleryActivity activity, String query, String language) {
        startSearch(activity, query, language);
    }

    public static void startSearch(GalleryActivity activity, String query, String language) {
        activity.executeSearch(query, language);
    }
}
