/*
 * Shows a fragment-hosted prompt on top of a parent Dialog, offering either to close or to
 * upgrade. newInstance stores the parent Dialog and the SmartProcessingActivity in plain fields,
 * and buildAndShow attaches the fragment through the activity's support FragmentManager. The close
 * button, the back press and the upgrade button all end in close(), which dismisses the parent and
 * then this fragment, so both disappear together. The upgrade path first asks the activity to show
 * its pro dialog and only then closes.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selverix.blur.R;
import com.selverix.blur.SmartProcessingActivity;
import com.selverix.blur.model.Source;

import androidx.appcompat.app.AppCompatActivity;

public class ProWatermarkWaitDialog extends DialogFragment {

    private static final String ARG_PARENT_DIALOG = "parent_dialog";
    private static final String ARG_ACTIVITY_CLASS = "activity_class";

    private Dialog parent;

    private SmartProcessingActivity smartProcessingActivity;

    /**
     * Dismisses the parent before this fragment, and dismissAllowingStateLoss lets the close run
     * even after the host has saved its state. The parent field must have been set by newInstance
     * for this to work.
     */
    private void close() {
        parent.dismiss();
        this.dismissAllowingStateLoss();
    }

    /**
     * The fields are set directly rather than through fragment arguments, so they live only in
     * this instance and are not restored when the fragment is recreated.
     */
    public static ProWatermarkWaitDialog newInstance(Dialog parent, SmartProcessingActivity activity) {
        final ProWatermarkWaitDialog pwDialog = new ProWatermarkWaitDialog();
        pwDialog.parent = parent;
        pwDialog.smartProcessingActivity = activity;
        return pwDialog;
    }

    public ProWatermarkWaitDialog buildAndShow(AppCompatActivity activity) {
        // Showing on a finishing or destroyed activity is skipped entirely, and the method still
        // returns this.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            try {
                show(activity.getSupportFragmentManager(), "pro_watermark");
            } catch (IllegalStateException e) {
                Log.w("ProWatermarkWaitDialog", "Activity state lost, using commitAllowingStateLoss");
                try {
                    activity.getSupportFragmentManager().beginTransaction()
                            .add(this, "pro_watermark")
                            .commitAllowingStateLoss();
                } catch (Exception ex) {
                    Log.e("ProWatermarkWaitDialog", "Failed to show dialog with commitAllowingStateLoss", ex);
                }
            }
        }
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the fragment was recreated. Because parent and the activity are
        // not kept in the bundle, the recreated instance dismisses itself.
        if (savedInstanceState != null) {
            this.dismiss();
        }
        // The style has to be set here in onCreate, before onCreateDialog builds the dialog, for
        // it to take effect.
        this.setStyle(STYLE_NORMAL, R.style.WatermarkWaitDialogTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_watermark_wait, null);
        view.findViewById(R.id.cc_close_button).setOnClickListener(onCloseClick());
        view.findViewById(R.id.btn_update_pro).setOnClickListener(onUpdateProClick());

        // Subclassing Dialog lets a back press run close() first, after which super.onBackPressed
        // cancels the dialog as usual.
        Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                closeDialog(ProWatermarkWaitDialog.this);
                super.onBackPressed();
            }
        };

        // Touches outside are ignored, so only the close button, back or upgrade dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The transparent background and wrap_content layout let the inflated card's own shape
        // show, centered in the window.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);

        return dialog;
    }

    @NonNull
    private View.OnClickListener onCloseClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(ProWatermarkWaitDialog.this);
            }
        };
    }

    @NonNull
    private View.OnClickListener onUpdateProClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The activity is the one passed to newInstance. Its pro dialog gets a no-op click
                // listener and false for its last argument, and then this dialog and its parent
                // close.
                SmartProcessingActivity activity = getSmartProcessingActivity(ProWatermarkWaitDialog.this);
                activity.showProDialog(Source.PRO_WAIT_WATERMARK_DIALOG, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }, false);

                closeDialog(ProWatermarkWaitDialog.this);
            }
        };
    }

    /**
     * These static helpers give the anonymous listeners access to the private close() method and
     * the stored activity.
     */
    public static void closeDialog(ProWatermarkWaitDialog dialog) {
        dialog.close();
    }

    public static SmartProcessingActivity getSmartProcessingActivity(ProWatermarkWaitDialog dialog) {
        return dialog.smartProcessingActivity;
    }
}
