/*
 * Adds a banner ad view to the given container and starts loading it; both public entry points do
 * the same.
 */
package uvz.photoonvideo.photo.onvideo.videopephotolagaye.adclass;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BannerAdLoader {

    public static void loadAdForEditorScreen(Activity activity, FrameLayout container) {
        loadBanner(activity, container);
    }

    public static void loadAdForSaveScreen(Activity activity, FrameLayout container) {
        loadBanner(activity, container);
    }

    private static void loadBanner(Activity activity, FrameLayout container) {
        AdView adView = new AdView(activity);
        // Reads the id from LauncherActivity's static config, so that activity's onCreate must
        // have run first.
        adView.setAdUnitId(LauncherActivity.adConfig.getAdMobBanner());
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
