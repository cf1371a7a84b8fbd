/*
 * Robolectric tests of the launcher's loop: a picked video is copied and opened in the editor, the
 * editor's return asks for a new pick, and a cancelled pick finishes the launcher.
 */
package uvz.photoonvideo.photo.onvideo.videopephotolagaye.adclass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import uvz.photoonvideo.photo.onvideo.videopephotolagaye.activity.VideoplayAvtivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Takes the next request for a result and checks that it is a gallery video pick.
     */
    private ShadowActivity.IntentForResult nextVideoRequest(ShadowActivity launcher) {
        ShadowActivity.IntentForResult pick = launcher.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        return pick;
    }

    @Test
    public void pickedVideoOpensEditorOnACopyThenAsksAgain() throws Exception {
        // onCreate asks for a video at once, so a request is already waiting.
        ShadowActivity launcher = shadowOf(Robolectric.setupActivity(LauncherActivity.class));
        ShadowActivity.IntentForResult pick = nextVideoRequest(launcher);
        File picked = File.createTempFile("picked", ".mp4");
        // Arbitrary bytes: the copy is compared byte for byte, so the content need not be a video.
        byte[] bytes = {0, 1, 2, 3, 42};
        Files.write(picked.toPath(), bytes);

        launcher.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult edit = launcher.getNextStartedActivityForResult();
        assertEquals(VideoplayAvtivity.class.getName(), edit.intent.getComponent().getClassName());
        // The editor's path must point at a file holding exactly the picked bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(edit.intent.getStringExtra("videopath")).toPath()));

        // Even with RESULT_OK, returning from the editor brings another pick.
        launcher.receiveResult(edit.intent, Activity.RESULT_OK, null);
        nextVideoRequest(launcher);
    }

    @Test
    public void cancelledPickFinishes() {
        Activity activity = Robolectric.setupActivity(LauncherActivity.class);
        ShadowActivity launcher = shadowOf(activity);
        // A cancelled result with no data ends the launcher.
        launcher.receiveResult(launcher.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
