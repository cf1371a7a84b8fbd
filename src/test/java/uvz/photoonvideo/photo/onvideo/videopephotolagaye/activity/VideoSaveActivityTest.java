/*
 * Robolectric tests of the save screen: start opens it on a fixed path, and the tests check its
 * preview, its share buttons and its chooser. The preview checks reuse the package-visible helpers
 * of VideoplayAvtivityTest.
 */
package uvz.photoonvideo.photo.onvideo.videopephotolagaye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import uvz.photoonvideo.photo.onvideo.videopephotolagaye.R;

@RunWith(RobolectricTestRunner.class)
public class VideoSaveActivityTest {
    /**
     * No file is written at this path; the thumbnail check registers a frame for it with the
     * metadata shadow.
     */
    private static final String VIDEO = "/storage/Photo On Video/ImageToVideo/1.mp4";

    /**
     * Kept so the lifecycle can be driven to destroy at the end of the preview test.
     */
    private ActivityController<VideoSaveActivity> controller;

    private VideoSaveActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSaveActivity.class).putExtra("videopath", VIDEO);
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(VideoSaveActivity.class, intent).setup();
        return controller.get();
    }

    private static void assertSharesVideo(Intent share) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals(Uri.fromFile(new File(VIDEO)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The text ends with the store link for the app's own package.
        assertEquals("Photo On Video Create By : https://play.google.com/store/apps/details?id="
                + RuntimeEnvironment.getApplication().getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void previewPlaysPausesFollowsAndGoesHome() {
        VideoSaveActivity activity = start();
        assertEquals(VIDEO, shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoPath());
        VideoplayAvtivityTest.showsThumbnailOncePrepared(activity, VIDEO, R.id.videothumb);
        VideoplayAvtivityTest.playAndFollow(activity);
        VideoplayAvtivityTest.pauseAndCheck(activity);
        activity.findViewById(R.id.bthome).performClick();
        assertTrue(activity.isFinishing());
        VideoplayAvtivityTest.stopsFollowingOnceDestroyed(controller);
    }

    @Test
    public void sharesToOneAppOrToastsItsNameWhenMissing() {
        VideoSaveActivity activity = start();
        activity.findViewById(R.id.iv_whatsapp).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Each share button addresses one app by its package.
        assertEquals("com.whatsapp", share.getPackage());
        assertSharesVideo(share);

        // From here on startActivity throws when no activity matches, as on a device without the
        // target app, so the next share must show the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.iv_twitter).performClick();
        assertEquals("Twitter doesn't installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreOpensAChooser() {
        VideoSaveActivity activity = start();
        activity.findViewById(R.id.iv_more).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent sits inside the chooser as EXTRA_INTENT.
        assertSharesVideo(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
    }
}
