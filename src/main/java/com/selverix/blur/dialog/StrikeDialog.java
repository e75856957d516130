/*
 * Shows a bottom-anchored dialog with streak progress over up to three stages, plus a row of seven
 * sliding cards. newInstance puts the stage into the fragment arguments. onCreate reads the stage
 * back, and onCreateDialog builds the dialog from it. Inside onCreateDialog the views must be
 * bound before updateStrikeUI runs, because that method writes to those fields. The close icon,
 * the strike button and the back key all dismiss the fragment.
 */
package com.selverix.blur.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;

import androidx.appcompat.app.AppCompatActivity;

public class StrikeDialog extends DialogFragment {

    private static final String ARG_CURRENT_STAGE = "current_stage";
    /**
     * Stage used when the fragment has no arguments; only 2 and 3 change the layout.
     */
    private int currentStage = 1;

    private View strikeActivateProButtonLayout;
    private TextView strikeActivateProButtonTv, tvStrikeTitle, tvStreakSubtitle;
    private View strikeActivateProTv, vLineActiveSecondDay, vLineActivePro;
    private ImageView ivDay2, ivDay3;
    private TextView tvDay2, tvDay3;

    /**
     * Every one of the seven cards gets its own animation. Each slides left by the screen width
     * plus a ninth of it: for a width of 1080 px that is -1080 - 120 = -1200 px. It takes 10 s,
     * then runs back, for 21 passes in all (the first plus 20 repeats), and keeps its final
     * offset.
     */
    private void makeAnimation(View root, DisplayMetrics displaymetrics) {
        final int[] ids = {R.id.cv_1, R.id.cv_2, R.id.cv_3, R.id.cv_4, R.id.cv_5, R.id.cv_6, R.id.cv_7};
        for (int id : ids) {
            CardView cv = root.findViewById(id);
            int width = displaymetrics.widthPixels;
            Animation slide = new TranslateAnimation(0, -width - width / 9f,
                    0, 0);
            slide.setDuration(10000);
            slide.setRepeatCount(20);
            slide.setRepeatMode(Animation.REVERSE);
            slide.setFillAfter(true);

            cv.startAnimation(slide);
        }

    }

    @NonNull
    public static StrikeDialog newInstance(int currentStage) {
        StrikeDialog instance = new StrikeDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_STAGE, currentStage);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Stage 2 marks day 2 as reached. Stage 3 does the same and also marks day 3 and the pro line.
     * Any other value keeps the layout's defaults.
     */
    private void updateStrikeUI(int currentStage, Context context) {
        switch (currentStage) {
            case 2:
                vLineActiveSecondDay.setVisibility(View.VISIBLE);
                ivDay2.setImageResource(R.drawable.strike_progress);
                tvDay2.setTextColor(context.getColor(R.color.black));
                tvStrikeTitle.setText(R.string.streak_dialog_title_second_day);
                break;
            case 3:
                vLineActiveSecondDay.setVisibility(View.VISIBLE);
                ivDay2.setImageResource(R.drawable.strike_progress);
                tvDay2.setTextColor(context.getColor(R.color.black));
                tvDay3.setTextColor(context.getColor(R.color.black));
                vLineActiveSecondDay.setVisibility(View.VISIBLE);
                vLineActivePro.setVisibility(View.VISIBLE);
                ivDay3.setImageResource(R.drawable.strike_sticker_new_pro);
                tvStrikeTitle.setText(R.string.streak_dialog_title_third_day);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a restored instance is closed instead of being shown again
        if (savedInstanceState != null) {
            dismiss();
        }
        // The style must be set here, before onCreateDialog builds the dialog that uses it.
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
        if (getArguments() != null) {
            // Falls back to 1 if the argument key is absent.
            currentStage = getArguments().getInt(ARG_CURRENT_STAGE, 1);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Inflated with no parent, because the view is attached later through setContentView.
        final View root = activity.getLayoutInflater().inflate(R.layout.dialog_strike, null);
        // Back press dismisses the fragment as well, so the fragment manager drops it. The
        // state-loss variant avoids an exception when state has already been saved.
        final Dialog dialog = new Dialog(activity){
            @Override
            public void onBackPressed() {
                dismissAllowingStateLoss();
                super.onBackPressed();
            }
        };
        root.findViewById(R.id.iv_close).setOnClickListener(view -> {
            dismissAllowingStateLoss();
        });
        root.findViewById(R.id.strike_button)
                .setOnClickListener(view -> dismissAllowingStateLoss());
        ivDay2 = root.findViewById(R.id.iv_strike_check_2);
        ivDay3 = root.findViewById(R.id.iv_strike_check_3);
        tvStrikeTitle = root.findViewById(R.id.streak_title);
        tvStreakSubtitle = root.findViewById(R.id.strike_subtitle);
        vLineActiveSecondDay = root.findViewById(R.id.v_line_active_second_day);
        vLineActivePro = root.findViewById(R.id.v_line_active_pro);
        tvDay2 = root.findViewById(R.id.tv_strike_2);
        tvDay3 = root.findViewById(R.id.tv_strike_3);

        // Touches outside are ignored; only the close controls and back dismiss.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        //noinspection ConstantConditions
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full width, content height, pinned to the bottom edge.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Runs after the findViewById calls above, since it writes to those fields.
        updateStrikeUI(currentStage, activity);
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        //noinspection ConstantConditions
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        makeAnimation(root, displaymetrics);
        DialogUtil.enableImmersiveMode(dialog, activity, AdsManager.getInstance(activity).getRemoteConfig());
        return dialog;
    }

    /**
     * Shows the dialog under the tag "pro_watermark" and returns this instance for chaining.
     */
    public StrikeDialog show(AppCompatActivity activity) {
        show(activity.getSupportFragmentManager(), "pro_watermark");
        return this;
    }
}
