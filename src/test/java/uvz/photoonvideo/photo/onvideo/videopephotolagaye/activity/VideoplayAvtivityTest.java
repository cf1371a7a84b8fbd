/*
 * Robolectric tests of the editor screen, run against a real one-second clip that the machine's
 * ffmpeg makes before each test. Helpers deliver a picked image as a new sticker, send touches to
 * the sticker layer, render views to bitmaps and wait out a save. The package-visible static
 * helpers for thumbnail, playback, pause and teardown are shared with VideoSaveActivityTest. The
 * ffmpeg.program property lets a test change the program the FFmpeg class launches, and it is
 * cleared after every test.
 */
package uvz.photoonvideo.photo.onvideo.videopephotolagaye.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import sticker.StickerView;
import storage.StorageConfig;
import uvz.photoonvideo.photo.onvideo.videopephotolagaye.R;

/**
 * Native graphics makes drawing produce real pixels, which render, inEdit and the colour checks
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VideoplayAvtivityTest.DecodingImagesMedia.class)
public class VideoplayAvtivityTest {
    /** Robolectric's own shadow hands back a blank bitmap: this one decodes the picked image. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingImagesMedia {
        /**
         * Reading through the resolver lets the file uri from addSticker work; decodeStream
         * returns null for data it cannot decode.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private String videoPath;
    private ActivityController<VideoplayAvtivity> controller;

    @Before
    public void makeVideo() throws Exception {
        videoPath = new File(RuntimeEnvironment.getApplication().getFilesDir(), "input.mp4").getPath();
        // testsrc at 10 fps for 1 s gives 10 frames of 64 by 48; -y overwrites the previous clip,
        // and a zero exit code is required.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=64x48:rate=10", "-pix_fmt", "yuv420p", videoPath).start().waitFor());
    }

    @After
    public void useMachineFfmpeg() {
        // Without the property, FFmpeg falls back to the program named ffmpeg.
        System.clearProperty("ffmpeg.program");
    }

    private VideoplayAvtivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoplayAvtivity.class).putExtra("videopath", videoPath);
        controller = Robolectric.buildActivity(VideoplayAvtivity.class, intent).setup();
        VideoplayAvtivity activity = controller.get();
        // Runs whatever creating the screen posted to the main looper before the test looks at it.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Asks for an image through ll_gallery and delivers a solid one of this size and colour. */
    private StickerView addSticker(Activity activity, int width, int height, int color) throws Exception {
        activity.findViewById(R.id.ll_gallery).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.intent.getData());
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        File file = File.createTempFile("image", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded image keeps the exact colour the tests compare.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result goes back under the request's own intent, so the screen sees code 1 and the
        // file uri.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(getMainLooper()).idle();
        FrameLayout layer = activity.findViewById(R.id.frm_sticker);
        // The newest sticker is the layer's last child.
        return (StickerView) layer.getChildAt(layer.getChildCount() - 1);
    }

    /** Where a sticker draws an image of this size: centred, fitting inside half the layer. */
    private static RectF imageRect(View layer, int width, int height) {
        // Mirrors StickerView.fitImage. For a 480 by 800 layer and a 200 by 50 image, the scale is
        // min(1.2, 8) = 1.2 and the rectangle runs from (120, 370) to (360, 430).
        float scale = Math.min(layer.getWidth() / 2f / width, layer.getHeight() / 2f / height);
        float cx = layer.getWidth() / 2f, cy = layer.getHeight() / 2f;
        return new RectF(cx - width * scale / 2, cy - height * scale / 2, cx + width * scale / 2, cy + height * scale / 2);
    }

    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing a layer also draws its stickers, in child order.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** In edit mode a sticker draws its red delete control. */
    private static boolean inEdit(View sticker) {
        Bitmap bitmap = render(sticker);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            // Only exact red counts; the stickers here are green or yellow, so their images never
            // match.
            if (pixel == Color.RED) {
                return true;
            }
        }
        return false;
    }

    private static void touch(View view, int action, float x, float y) {
        // The down and event times and the meta state are 0; the layer offers the event to its
        // children from the topmost down.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        shadowOf(getMainLooper()).idle();
    }

    /** Taps save and waits until ffmpeg has finished and the progress dialog is gone. */
    private static void saveAndWait(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.btsave).performClick();
        // At most 600 rounds of 50 ms, about 30 s. It waits while no dialog exists yet or the
        // latest one still shows, and each idle delivers the ffmpeg callbacks posted to the main
        // looper.
        for (int i = 0; i < 600 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    static void showsThumbnailOncePrepared(Activity activity, String path, int thumbnailId) {
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // The metadata shadow now returns this 4 by 4 red frame for time 0 of the path.
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(null);
        // sameAs compares size, config and pixels, so the thumbnail must show exactly that frame.
        assertTrue(frame.sameAs(((BitmapDrawable) ((ImageView) activity.findViewById(thumbnailId)).getDrawable()).getBitmap()));
    }

    /** Checks the banner, plays, and checks the image and the labels after the 100 ms tick. */
    static void playAndFollow(Activity activity) {
        // The screen's banner must be the first child of the ad container.
        assertTrue(((FrameLayout) activity.findViewById(R.id.adMobView)).getChildAt(0) instanceof AdView);
        VideoView video = activity.findViewById(R.id.videoView);
        ImageView play = activity.findViewById(R.id.video_playpause);
        play.performClick();
        assertTrue(video.isPlaying());
        // The button swaps to the pause image while the video plays.
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // 3725000 ms is 1 h 2 min 5 s, shown as 1:2:5 without padding.
        shadowOf(video).setDuration(3725000);
        // 62000 ms is 0 h 1 min 2 s, shown as 0:1:2.
        video.seekTo(62000);
        // Advancing 250 ms lets the 100 ms updater run at least twice.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals("0:1:2", ((TextView) activity.findViewById(R.id.txt_currenttime)).getText().toString());
        assertEquals("1:2:5", ((TextView) activity.findViewById(R.id.txt_totaltime)).getText().toString());
    }

    static void pauseAndCheck(Activity activity) {
        ImageView play = activity.findViewById(R.id.video_playpause);
        play.performClick();
        assertFalse(((VideoView) activity.findViewById(R.id.videoView)).isPlaying());
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /** Once the screen is destroyed, the 100 ms updater leaves its labels alone. */
    static void stopsFollowingOnceDestroyed(ActivityController<? extends Activity> controller) {
        TextView current = controller.get().findViewById(R.id.txt_currenttime);
        String shown = current.getText().toString();
        // After destroy the position changes, and the label must keep its old text.
        controller.pause().stop().destroy();
        ((VideoView) controller.get().findViewById(R.id.videoView)).seekTo(0);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals(shown, current.getText().toString());
    }

    @Test
    public void previewPlaysPausesSeeksAndGoesBack() {
        VideoplayAvtivity activity = start();
        showsThumbnailOncePrepared(activity, videoPath, R.id.video_thumb);
        playAndFollow(activity);

        SeekBar seekBar = activity.findViewById(R.id.playpause_seek);
        // The seek bar tracks the position in ms, here 62000 from playAndFollow.
        assertEquals(62000, seekBar.getProgress());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Replays a drag: start tracking, move to 1000000 ms, then stop; after the stop the video
        // must be at that position.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1000000);
        listener.onStopTrackingTouch(seekBar);
        assertEquals(1000000, ((VideoView) activity.findViewById(R.id.videoView)).getCurrentPosition());

        pauseAndCheck(activity);
        activity.findViewById(R.id.btCancel).performClick();
        assertTrue(activity.isFinishing());
        stopsFollowingOnceDestroyed(controller);
    }

    @Test
    public void galleryImageBecomesTheOnlyStickerInEdit() throws Exception {
        VideoplayAvtivity activity = start();
        VideoView video = activity.findViewById(R.id.videoView);
        // Playback is started so the test can see that picking an image pauses it.
        video.start();
        StickerView first = addSticker(activity, 40, 40, Color.GREEN);
        assertFalse(video.isPlaying());
        FrameLayout layer = activity.findViewById(R.id.frm_sticker);
        assertEquals(1, layer.getChildCount());
        // A sticker view spans the whole width of the layer.
        assertEquals(layer.getWidth(), first.getWidth());
        assertTrue(inEdit(first));

        StickerView second = addSticker(activity, 40, 40, Color.YELLOW);
        assertEquals(2, layer.getChildCount());
        // Adding a sticker takes the earlier one out of edit mode.
        assertFalse(inEdit(first));
        assertTrue(inEdit(second));
    }

    @Test
    public void stickersAreSelectedMovedDeselectedAndDeleted() throws Exception {
        VideoplayAvtivity activity = start();
        FrameLayout layer = activity.findViewById(R.id.frm_sticker);
        StickerView wide = addSticker(activity, 200, 50, Color.GREEN);
        StickerView tall = addSticker(activity, 50, 200, Color.YELLOW);
        RectF wideRect = imageRect(layer, 200, 50), tallRect = imageRect(layer, 50, 200);
        // In the 480 by 800 example the wide image spans x 120 to 360 and the tall one 190 to 290,
        // so x = 150 lies in the wide image only.
        float x = wideRect.left + wideRect.width() / 8, y = wideRect.centerY();
        assertFalse(tallRect.contains(x, y));

        // The tall sticker, added last and so on top, declines the down because the point misses
        // it; the wide one takes it, is selected and comes to the front.
        touch(layer, MotionEvent.ACTION_DOWN, x, y);
        assertTrue(inEdit(wide));
        assertFalse(inEdit(tall));
        // Dragging 60 px down carries the wide image clear of its old centre, because its half
        // height, 30 px in the example, is below 60.
        touch(layer, MotionEvent.ACTION_MOVE, x, y + 60);
        touch(layer, MotionEvent.ACTION_UP, x, y + 60);
        Bitmap drawn = render(layer);
        assertEquals(Color.GREEN, drawn.getPixel((int) x, (int) y + 60));
        assertEquals(Color.TRANSPARENT, drawn.getPixel((int) x, (int) y));

        // (5, 5) lies outside both images, which sit within the middle half of the layer.
        tap(layer, 5, 5);
        assertFalse(inEdit(wide));
        assertFalse(inEdit(tall));

        // The tall sticker must be selected again before its delete control exists.
        tap(layer, tallRect.centerX(), tallRect.centerY());
        assertTrue(inEdit(tall));
        // Its top-left corner is the centre of the red delete control.
        tap(layer, tallRect.left, tallRect.top);
        assertEquals(1, layer.getChildCount());
        assertSame(wide, layer.getChildAt(0));
    }

    @Test
    public void saveOverlaysStickersThroughFfmpegAndOpensSaveScreen() throws Exception {
        // The clip lasts 1000 ms; the metadata shadow only knows values registered this way.
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // ffmpeg's first progress line may have no time yet.
        File ffmpeg = File.createTempFile("ffmpeg", ".sh");
        // The script writes a progress line without a time, then replaces itself with the real
        // ffmpeg on the same arguments.
        Files.write(ffmpeg.toPath(), "#!/bin/sh\necho 'frame=0 fps=0.0 size=0kB time=N/A bitrate=N/A' >&2\nexec ffmpeg \"$@\"\n".getBytes());
        ffmpeg.setExecutable(true);
        // FFmpeg now launches the script instead of ffmpeg.
        System.setProperty("ffmpeg.program", ffmpeg.getPath());
        VideoplayAvtivity activity = start();
        addSticker(activity, 40, 40, Color.GREEN);
        saveAndWait(activity);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult saved = shadow.getNextStartedActivityForResult();

        // The rendered sticker layer is written as stickerimage.png; its centre shows the centred
        // green image.
        Bitmap sticker = BitmapFactory.decodeStream(new FileInputStream(new File(StorageConfig.stickerDir, "stickerimage.png")));
        assertEquals(Color.GREEN, sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2));
        CharSequence progress = ((ShadowProgressDialog) Shadow.extract(ShadowDialog.getLatestDialog())).getMessage();
        // The last progress message must be Please Wait, a whole number and a percent sign, even
        // though one progress line had no time.
        assertTrue(progress.toString(), progress.toString().matches("Please Wait \\d+ %"));
        // The save screen is opened for a result under request code 123.
        assertEquals(123, saved.requestCode);
        assertEquals(VideoSaveActivity.class.getName(), saved.intent.getComponent().getClassName());
        File output = new File(saved.intent.getStringExtra("videopath"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Photo On Video/ImageToVideo"), output.getParentFile());
        // Decoding the output to the null muxer proves it is a readable video.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-i", output.getPath(), "-f", "null", "-").start().waitFor());

        // A cancelled return from the save screen still ends the editor with RESULT_OK.
        shadow.receiveResult(saved.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }

    @Test
    public void failedSaveSaysSoAndStaysOnTheEditor() throws Exception {
        // Text in place of the clip makes ffmpeg exit non-zero, so the failure path runs.
        Files.write(new File(videoPath).toPath(), "not a video".getBytes());
        VideoplayAvtivity activity = start();
        saveAndWait(activity);
        assertEquals("Video processing failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void missingFfmpegSaysDeviceNotSupportedAndOkCloses() {
        // Starting a program that is not there throws, so loadBinary raises
        // FFmpegNotSupportedException when the screen starts.
        System.setProperty("ffmpeg.program", "/nonexistent/ffmpeg");
        VideoplayAvtivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.device_not_supported), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formatsDurations() {
        ShadowMediaMetadataRetriever.addMetadata("short.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        ShadowMediaMetadataRetriever.addMetadata("long.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        // 125000 ms is 2 min 5 s, padded to 02:05; an hour-long file adds a padded hours field.
        assertEquals("02:05", VideoplayAvtivity.formatFileDuration(new File("short.mp4")));
        // The field holds the duration in seconds plus 3: 125 gives 128 and 3725 gives 3727.
        assertEquals(128, VideoplayAvtivity.videoDurationSec);
        assertEquals("01:02:05", VideoplayAvtivity.formatFileDuration(new File("long.mp4")));
        assertEquals(3727, VideoplayAvtivity.videoDurationSec);
        // An unknown file yields null and leaves the field as it was.
        assertNull(VideoplayAvtivity.formatFileDuration(new File("unreadable.mp4")));
        assertEquals(3727, VideoplayAvtivity.videoDurationSec);
        // formatTime in both screens leaves each part unpadded.
        assertEquals("1:2:5", VideoplayAvtivity.formatTime("3725000"));
        assertEquals("1:2:5", VideoSaveActivity.formatTime("3725000"));
    }
}
