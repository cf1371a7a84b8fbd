/*
 * Loops between a gallery video pick and the editor: each return from the editor asks for another
 * video, while a cancelled or empty pick ends the activity. The static adConfig is loaded here for
 * the banner code to read.
 */
package uvz.photoonvideo.photo.onvideo.videopephotolagaye.adclass;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uvz.photoonvideo.photo.onvideo.videopephotolagaye.activity.VideoplayAvtivity;

/** The start: asks for a video, copies it to a file of the app's and opens the editor on it. */
public class LauncherActivity extends AppCompatActivity {
    public static AdConfig adConfig = new AdConfig();
    private static final int PICK_VIDEO = 1;
    private static final int EDIT_VIDEO = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adConfig.load(this);
        pickVideo();
    }

    private void pickVideo() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), PICK_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_VIDEO) {
            pickVideo();
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        // The same file is used every time, so each pick overwrites the previous copy.
        File video = new File(getFilesDir(), "video.mp4");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(video)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; each pass copies up
            // to 8 KB.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A failed copy goes back to the picker instead of opening the editor.
            pickVideo();
            return;
        }
        Intent intent = new Intent(this, VideoplayAvtivity.class);
        intent.putExtra("videopath", video.getAbsolutePath());
        // Request code EDIT_VIDEO sends the editor's return, whatever its result, to the re-pick
        // at the top.
        startActivityForResult(intent, EDIT_VIDEO);
    }
}
