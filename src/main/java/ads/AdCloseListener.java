package ads;

import com.selverix.blur.application.AdsManager;

/**
 * Told when the interstitial shown after a paywall has closed, or at once when no ad was shown.
 * Subclasses close their dialog and call super, which loads the next pro ad once the shown one has
 * been used up.
 */
public class AdCloseListener {
    public final AdsManager manager;

    public AdCloseListener(AdsManager manager) {
        this.manager = manager;
    }

    public void onAdClosed() {
        if (manager != null && manager.proAd == null && manager.getInitStarted().get()) {
            manager.preloadProAds();
        }
    }
}
