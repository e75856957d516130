package app.normeren;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.R;
import com.selverix.blur.model.QueriesType;
import com.selverix.blur.model.NormeRenResponse;
import com.selverix.blur.util.TagLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Shows the top queries as clickable tags. A null or empty response leaves the current tags
 * untouched.
 */
public class NormeRenRenderer implements ResultListener {

    @Override
    public void onResult(NormeRenResponse normeRenResponse, GalleryActivity wrapper) {
        if (wrapper != null && normeRenResponse != null
                && normeRenResponse.getQueries() != null
                && !normeRenResponse.getQueries().isEmpty()) {
            renderQueries(wrapper, normeRenResponse);
        }
    }

    public static void renderQueries(final GalleryActivity wrapper, final NormeRenResponse normeRenResponse) {
        try {
            final TagLayout tagLayout = (TagLayout) wrapper.findViewById(R.id.tags);
            // Clearing first keeps repeated calls from duplicating tags.
            tagLayout.removeAllViews();

            LayoutInflater inflater = wrapper.getLayoutInflater();
            for (final String query : normeRenResponse.getQueries()) {
                // Inflated without a parent; the tag layout supplies its params when addView runs.
                View tagRoot = inflater.inflate(R.layout.tag_text_top, null, false);
                final TextView textView = (TextView) tagRoot.findViewById(R.id.tag);
                String language = Locale.getDefault().getLanguage();
                String queryText = query;
                // For BLUR a query may carry its language as "text-lang": "cat-en" shows "cat" and
                // searches with "en". Anything without exactly one dash is shown whole and uses
                // the device language.
                if (QueriesType.BLUR.equals(wrapper.getQueriesType())) {
                    String[] split = query.split("-");
                    if (split.length == 2) {
                        queryText = split[0];
                        language = split[1];
                    }
                }

                // Final copies are captured for the click listener.
                final String clickQuery = queryText;
                textView.setText(clickQuery);
                final String clickLanguage = language;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wrapper != null) {
                            // The highlight changes only when isPreviousTaskFinished() holds, but
                            // the search starts either way.
                            markSelected(textView, tagLayout, wrapper);
                            openQuery(wrapper, clickQuery, clickLanguage);
                        }
                    }
                });
                tagLayout.addView(tagRoot);
            }

            final View searchInputLayout = wrapper.findViewById(R.id.search_input_layout);
            // Shown only after all tags are added. An exception before this point leaves its
            // visibility unchanged.
            searchInputLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void markSelected(TextView view, TagLayout tagLayout, GalleryActivity wrapper) {
        if (wrapper.isPreviousTaskFinished()) {
            resetTagBackgrounds(tagLayout);
            view.setBackgroundResource(R.drawable.layout_preset_background);
        }
    }


    /**
     * Resets the R.id.tag view inside each direct child to the default border.
     */
    public static void resetTagBackgrounds(View parent) {
        if (!(parent instanceof ViewGroup)) {
            List<View> tagViews = new ArrayList<View>();
            tagViews.add(parent);
        } else {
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

    public static void openQuery(GalleryActivity wrapper, String query, String language) {
        startSearch(wrapper, query, language);
    }

    public static void startSearch(GalleryActivity wrapper, String query, String language) {
        wrapper.executeSearch(query, language);
    }
}
