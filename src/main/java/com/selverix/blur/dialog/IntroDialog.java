/*
 * Shows a full-screen onboarding dialog fragment that pages through OnBoardAdapter pages in a
 * ViewPager, with a row of dot indicators under it. The caller supplies the remote config manager,
 * close listener and next action; the remote config manager must be set before onCreateView, which
 * passes it to the adapter. Selecting any page after the first checks whether billing inventory is
 * loaded and starts a reload if it is not. The next button runs nextAction and then nextClick,
 * which advances a page or closes on the last one. A second idle settle on the last page also
 * closes. Closing calls the close listener and stops the adapter's animations 600 ms later.
 */
package com.selverix.blur.dialog;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.selverix.blur.R;
import com.selverix.blur.application.AppContainer;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;

import app.util.AnalyticsLogger;

public class IntroDialog extends DialogFragment {
    /**
     * When this is null, nextClick leaves the button text unchanged and keeps the strike page.
     */
    private volatile RemoteConfigManager remoteConfigManager;
    private volatile boolean shouldAddProPage = true;
    /**
     * A fresh empty instance that is handed to the adapter in onCreateView.
     */
    private BillingHolder.SkuPrices skuPrices = new BillingHolder.SkuPrices();
    /**
     * Default is a no-op; whatever is set here runs before every nextClick step.
     */
    public Runnable nextAction = () -> {
    };
    private ViewPager mOnboardPager;
    private int dotsCount;
    private ImageView[] dots;
    private int counter;
    private OnBoardAdapter mAdapter;
    private Activity mContext;

    /**
     * The default does nothing, so closing only stops animations until a caller supplies a
     * listener that dismisses.
     */
    private View.OnClickListener mCloseClickListener = v -> {

    };

    private void closeDialog() {
        // The listener always receives a null view. The animations are stopped 600 ms later on a
        // Handler bound to the calling thread's looper.
        mCloseClickListener.onClick(null);
        new Handler().postDelayed(() -> mAdapter.stopAnimation(), 600);
    }

    private void closeDialogWithDoublePro(View view) {
        closeDialog();
    }

    private LinearLayout pagerIndicator;

    private void setUiPageViewController(View v) {
        // Old dots are removed first so that rebuilding after updateCount does not stack a second
        // row. One dot is created per adapter page.
        pagerIndicator.removeAllViews();
        dotsCount = mAdapter.getCount();
        dots = new ImageView[dotsCount];


        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(v.getContext());
            dots[i].setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.non_selected_item_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels, giving 9 px on each side of every dot.
            params.setMargins(9, 0, 9, 0);

            pagerIndicator.addView(dots[i], params);
        }

        // Dot 0 is marked selected after every rebuild, whatever page is showing.
        dots[0].setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.selected_item_dot));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is created, to take effect.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_intro, container, false);
        mOnboardPager = view.findViewById(R.id.pager);
        pagerIndicator = view.findViewById(R.id.viewPagerCountDots);

        // The adapter receives remoteConfigManager as it is at this moment; setting the manager
        // later does not reach the adapter.
        mAdapter = new OnBoardAdapter(getActivity(), remoteConfigManager, skuPrices);
        mOnboardPager.setAdapter(mAdapter);

        // setCurrentItem is called before the page listener is added, so it fires no
        // onPageSelected.
        mOnboardPager.setCurrentItem(0);
        final Button nextButton = view.findViewById(R.id.next_button);

        mOnboardPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                // Every dot is reset, then only the dot at index i is marked; this relies on dots
                // matching the adapter count.
                for (int j = 0; j < dotsCount; j++) {
                    dots[j].setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.non_selected_item_dot));
                }
                dots[i].setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.selected_item_dot));
                // The billing check runs on each selection of any page after the first. If
                // inventory is not initialized, a server reload starts and its callback loads
                // inventory and logs the elapsed milliseconds, with event 107 logged. Otherwise
                // event 108 is logged.
                if (i > 0 && getActivity() != null) {
                    final BillingHolder billingHolder = AppContainer.get(getActivity())
                            .getBillingHolder();
                    if (billingHolder != null) {
                        AnalyticsLogger analyticsLogger = AppContainer.get(getActivity()).getAnalytics();
                        if (!billingHolder.isInventoryInitialized()) {
                            long time = System.currentTimeMillis();
                            billingHolder.reloadInventoryFromServer(new Runnable() {
                                @Override
                                public void run() {
                                    billingHolder.loadInventory();
                                    Log.i("ASYNC", "prices are loaded in intro and inventory, async ... " + (System.currentTimeMillis() - time));
                                }
                            });
                            if (analyticsLogger != null) {
                                analyticsLogger.logItem(107, "intro_price_start_load");
                            }
                            Log.i("ASYNC", "start to load prices in intro again...");
                        } else {
                            if (analyticsLogger != null) {
                                analyticsLogger.logItem(108, "intro_price_start_loaded");
                            }
                            Log.i("ASYNC", "prices are loaded in intro successfully ...");
                        }
                    }
                    // Only index 4, the fifth page, reaches this. When the count is 4, the pages
                    // run 0 to 3.
                    if (i >= 4) {
                        nextButton.setText(R.string.intro_last_button);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int cur = mOnboardPager.getCurrentItem();
                    int maxPos = mOnboardPager.getAdapter().getCount() - 1;
                    // Any idle settle before the last page resets the counter. Arriving on the
                    // last page makes it 1, and the next idle settle there makes it 2 and closes.
                    // Later settles go past 2 without closing again.
                    if (cur < maxPos) {
                        counter = 0;
                    } else if (cur >= maxPos) {
                        counter++;
                        if (counter == 2) {
                            closeDialogWithDoublePro(view);
                        }
                    }
                }
            }
        });

        setUiPageViewController(view);

        // nextAction runs first on every tap, then the page step.
        nextButton.setOnClickListener(v -> {
            nextAction.run();
            nextClick(v, this, nextButton);
        });

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Every key, back included, is consumed, so the dialog cannot be left through the
                // keyboard or the back button.
                return true;
            }
        });

        DialogUtil.enableImmersiveModeNoConfig(getDialog(), getActivity());
        return view;
    }

    /**
     * The button text is chosen from the page before the move. For example, a tap on page 2 with
     * the done flag set shows next_done and moves to page 3. The introDialog argument is the
     * dialog that gets closed on the last page.
     */
    public void nextClick(View view, IntroDialog introDialog, Button nextButton) {

        int currentPage = mOnboardPager.getCurrentItem();
        if (nextButton != null && remoteConfigManager != null && view != null && view.getResources() != null) {
            if (currentPage >= 2 && remoteConfigManager.isDoneButtonEnabled()) {
                nextButton.setText(view.getResources().getString(R.string.next_done));
            } else {
                nextButton.setText(view.getResources().getString(R.string.next_button));
            }
        }

        // Drop the strike page unless remote config enables it
        if (remoteConfigManager != null && !remoteConfigManager.isStrikeEnabled()) {
            // The count becomes 4. The dots are rebuilt, so dotsCount and the dots follow it and
            // the last-page check uses the new count.
            mAdapter.updateCount();
            // The rebuild marks dot 0 as selected; the page change below fires onPageSelected,
            // which moves the mark to the new page.
            setUiPageViewController(view);
        }

        // With 4 pages, dotsCount is 4, so a tap on page 3 closes (3 + 1 == 4) and a tap on page 2
        // moves to page 3. With 5 pages, closing happens from page 4.
        if (currentPage + 1 != dotsCount) {
            mOnboardPager.setCurrentItem(currentPage + 1, true);
        } else {
            introDialog.closeDialogWithDoublePro(view);
        }


    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            // The adapter drops its references when the fragment is destroyed.
            mAdapter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window is sized here because a DialogFragment's window only exists once the
            // dialog has been created; matching the parent keeps it full screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void setContext(Activity context) {
        this.mContext = context;
    }

    /**
     * The listener is called with a null view whenever the intro closes itself.
     */
    public void setCloseClickListener(View.OnClickListener mCloseClickListener) {
        this.mCloseClickListener = mCloseClickListener;
    }

    public void setNextAction(Runnable nextAction) {
        this.nextAction = nextAction;
    }

    public void close() {
        // Cleanup runs even when the dialog is not showing; dismiss runs only while the fragment
        // is visible.
        if (mAdapter != null) {
            mAdapter.cleanup();
        }
        if (isVisible()) {
            dismiss();
        }
    }

    /**
     * This must be set before onCreateView for the adapter to see it; nextClick reads the field on
     * each tap.
     */
    public void setRemoteConfigManager(RemoteConfigManager remoteConfigManager) {
        this.remoteConfigManager = remoteConfigManager;
    }
}
