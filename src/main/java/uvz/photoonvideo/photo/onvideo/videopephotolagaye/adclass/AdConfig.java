/*
 * Holds two ad unit ids for later reads, filled in one step from string resources.
 */
package uvz.photoonvideo.photo.onvideo.videopephotolagaye.adclass;

import android.content.Context;

import uvz.photoonvideo.photo.onvideo.videopephotolagaye.R;

/** The AdMob unit ids, read from the string resources by load. */
public class AdConfig {
    private String adMobBanner;
    private String adMobInter;

    /**
     * The getters return null until this runs; LauncherActivity.onCreate calls it on its static
     * instance.
     */
    public void load(Context context) {
        adMobBanner = context.getString(R.string.admob_banner);
        adMobInter = context.getString(R.string.admob_inter);
    }

    public String getAdMobBanner() {
        return adMobBanner;
    }

    public String getAdMobInter() {
        return adMobInter;
    }
}
