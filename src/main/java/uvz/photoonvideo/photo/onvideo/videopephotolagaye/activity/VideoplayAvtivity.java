/*
 * Lets the user place gallery images as movable stickers over a video, then burns them into a new
 * video with ffmpeg. onCreate starts ads, reads the "videopath" extra, loads the ffmpeg binary and
 * creates the output folder, and only then calls initViews to wire playback, seeking and the two
 * buttons. A picked image returns through onActivityResult with request code 1 and becomes a
 * StickerView in stickerLayer. Saving renders the whole layer into one PNG and runs an overlay
 * command, whose handler turns ffmpeg's elapsed time into a percentage using the static
 * videoDurationSec. When the command ends without failure, the save screen opens with request code
 * 123, and its return closes this screen too.
 */
package uvz.photoonvideo.photo.onvideo.videopephotolagaye.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

import sticker.StickerDeselectListener;
import sticker.StickerView;
import storage.StorageConfig;
import uvz.photoonvideo.photo.onvideo.videopephotolagaye.R;
import uvz.photoonvideo.photo.onvideo.videopephotolagaye.adclass.BannerAdLoader;
import uvz.photoonvideo.photo.onvideo.videopephotolagaye.adclass.LauncherActivity;
import uvz.photoonvideo.photo.onvideo.videopephotolagaye.appController.MyApp;

public class VideoplayAvtivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Obtained on first use by loadFfmpeg and used by every command this screen runs.
     */
    FFmpeg ffmpeg;
    /**
     * Video length in whole seconds plus a small margin, written by formatFileDuration and read by
     * the progress handler; being static, it holds the last value any instance computed and is 0
     * until the first computation.
     */
    static long videoDurationSec;
    private LinearLayout galleryButton;
    private ImageView backButton, saveButton;
    private VideoView videoView;
    private String videoPath,outputName;
    private File outputFile,outputDir;
    private ProgressDialog progressDialog;
    private FrameLayout adContainer;
    private InterstitialAd interstitialAd;

    private ImageView playPauseButton;
    private SeekBar seekBar;

    private ImageView thumbnailView;
    private FrameLayout stickerLayer;
    private MyApp app;
    private int startPosition;
    private String stickerPath;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private final Handler handler = new Handler();

    /**
     * The sticker now in edit mode, set by selectSticker and onSelect; stickers keeps every added
     * sticker in add order, with onBringToFront moving one to the end.
     */
    private StickerView selectedSticker;
    private ArrayList<View> stickers = new ArrayList<>();

    /**
     * Turns edit mode off on the selected sticker; called when the layer itself is tapped and just
     * before save renders the layer.
     */
    StickerDeselectListener stickerDeselectListener = new StickerDeselectListener() {
        @Override
        public void onDeselect() {
            if (selectedSticker != null) {
                selectedSticker.setInEdit(false);
            }
        }
    };

    private int lastIndex = 0;

    /**
     * Draws the layer and all its sticker children onto a transparent ARGB bitmap of the layer's
     * size. The layer must already be laid out, since Bitmap.createBitmap throws
     * IllegalArgumentException for a zero width or height.
     */
    private Bitmap createLayoutBitmap(FrameLayout frameLayout) {
        Bitmap bitmap = Bitmap.createBitmap(frameLayout.getWidth(), frameLayout.getHeight(), Bitmap.Config.ARGB_8888);
        frameLayout.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Reads the file's duration in ms, returns it as mm:ss or hh:mm:ss, and also stores seconds
     * plus a margin in videoDurationSec. For 125000 ms: 2 min 5 s and no hours, so it returns
     * "02:05" and stores 125 + 3 = 128. For 3725000 ms: 1 h 2 min 5 s, so "01:02:05" and 3725 + 2
     * = 3727. Any exception, such as a missing duration reaching parseLong, returns null and
     * leaves videoDurationSec as it was.
     */
    public static String formatFileDuration(File file) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(file.getPath());
            String durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();
            long durationMs = Long.parseLong(durationText);
            long totalSeconds = durationMs / 1000;
            long seconds = totalSeconds % 60;
            long minutes = (totalSeconds / 60) % 60;
            long hours = ((totalSeconds / 60) / 60) % 24;
            if (hours == 0) {
                videoDurationSec = (minutes * 60) + seconds + 3;
                return String.format("%02d:%02d", minutes, seconds);
            }
            videoDurationSec = (hours * 3600) + (minutes * 60) + seconds + 2;
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same conversion as on the save screen, millisecond text to unpadded h:m:s; "64500" gives 64
     * s, so "0:1:4".
     */
    public static String formatTime(String millis) {
        long totalSeconds = Long.valueOf(millis) / 1000;
        long totalMinutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return totalMinutes / 60 + ":" + totalMinutes % 60 + ":" + seconds;
    }

    /**
     * Builds the interstitial with the ad unit id from the launcher's shared config; every close
     * requests a new ad so one can be ready for the next save.
     */
    private void initInterstitialAd(Context context) {
        this.interstitialAd = new InterstitialAd(context);
        this.interstitialAd.setAdUnitId(LauncherActivity.adConfig.getAdMobInter());
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                VideoplayAvtivity.this.loadInterstitialAd();
            }
        });
    }

    /**
     * Same 100 ms self-reposting refresh as on the save screen; the seek bar listener removes it
     * while the user drags and posts it again on release.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            currentTimeText.setText(formatTime("" + seekBar.getProgress()));
            totalTimeText.setText(formatTime("" + videoView.getDuration()));
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplay_avtivity);

        initInterstitialAd(this);
        loadInterstitialAd();
        adContainer = findViewById(R.id.adMobView);
        BannerAdLoader.loadAdForEditorScreen(this,adContainer);

        // Read before initViews, which gives it to the VideoView; it is later the ffmpeg input.
        videoPath = getIntent().getStringExtra("videopath");

        loadFfmpeg();
        // Finished videos go to an app-named folder under external storage; mkdirs also creates
        // any missing parent folders.
        outputDir = new File(Environment.getExternalStorageDirectory().toString() + "/"
                + getResources().getString(R.string.app_name) + "/ImageToVideo/");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        initViews();
    }

    /**
     * Requests an ad only when none is loaded, so a call while one is ready does nothing.
     */
    private void loadInterstitialAd() {
        if (this.interstitialAd != null && !this.interstitialAd.isLoaded()) {
            this.interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Gets the shared FFmpeg instance once and loads its binary. A load failure or
     * FFmpegNotSupportedException shows a dialog that closes this screen; any other exception is
     * only logged.
     */
    private void loadFfmpeg() {
        try {
            if (ffmpeg == null) {
                Log.d("rr", "ffmpeg : null");
                ffmpeg = FFmpeg.getInstance(this);
            }
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showNotSupportedDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d("rr1", "ffmpeg :correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showNotSupportedDialog();
        } catch (Exception e) {
            Log.d("rr1", "EXception not supported : " + e);
        }
    }

    /**
     * Not cancelable, so OK is the only way out, and it finishes the activity.
     */
    private void showNotSupportedDialog() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.device_not_supported)).setMessage(getString(R.string.device_not_supported_message)).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                VideoplayAvtivity.this.finish();
            }
        }).create().show();
    }

    /**
     * Runs one command behind a blocking progress dialog that is created here but shown only from
     * onStart. Each call builds a fresh handler whose failed flag decides in onFinish whether to
     * move on. If a command is already running, the exception is printed and nothing else happens.
     */
    private void runFfmpegCommand(String[] command) {

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setTitle("Image from video...");

        try {
            ffmpeg.execute(command,new ExecuteBinaryResponseHandler() {
                // Set only by onFailure and read in onFinish.
                private boolean failed;

                @Override
                public void onStart() {
                    super.onStart();
                    progressDialog.setMessage("Video Processing started : ");
                    progressDialog.show();
                }

                @Override
                public void onFailure(String str) {
                    super.onFailure(str);
                    failed = true;
                    Toast.makeText(VideoplayAvtivity.this, "Video processing failed", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onProgress(String str) {
                    super.onProgress(str);
                    Scanner scanner = new Scanner(str);
                    // elapsed time reported by ffmpeg, e.g. "time=00:00:01.23"
                    String timeText = scanner.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]+"), 0);
                    // The matched time is turned into seconds and divided by videoDurationSec;
                    // "00:01:04.50" with 128 gives 64.5 / 128 * 100 = 50.39, shown as 50 %. While
                    // videoDurationSec is 0 the message is left unchanged, so no percentage comes
                    // from a zero length.
                    if (timeText != null) {
                        String[] split = timeText.split(":");
                        if (videoDurationSec != 0) {
                            int percent = (int) ((Integer.parseInt(split[0]) * 3600 + Integer.parseInt(split[1]) * 60
                                    + Float.parseFloat(split[2])) / videoDurationSec * 100.0F);
                            progressDialog.setMessage("Please Wait " + percent + " %");
                        }
                    }
                }

                @Override
                public void onSuccess(String str) {
                    super.onSuccess(str);
                }

                // onFinish runs after either success or failure. After a failure no output was
                // written, so this screen stays. Request code 123 lets onActivityResult close this
                // screen when the save screen returns.
                @Override
                public void onFinish() {
                    super.onFinish();
                    progressDialog.dismiss();
                    if (failed) {
                        return;
                    }
                    Intent intent = new Intent(VideoplayAvtivity.this, VideoSaveActivity.class);
                    intent.putExtra("videopath", String.valueOf(outputFile));
                    startActivityForResult(intent, 123);
                    showInterstitialAd();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the rendered layer to stickerimage.png in the sticker folder, replacing any earlier
     * file. It then computes the video length, picks an output name and starts the overlay. If
     * writing fails, a toast shows and no command runs.
     */
    private void saveStickerAndProcess(Bitmap bmpSticker) {
        if (!StorageConfig.stickerDir.exists()) {
            StorageConfig.stickerDir.mkdirs();
        }
        String stickerFileName = "stickerimage.png";
        File file = new File(StorageConfig.stickerDir, stickerFileName);
        if (file.exists()) {
            file.delete();
        }
        stickerPath = file.getAbsolutePath();
        try {
            OutputStream fOut = new FileOutputStream(file);
            bmpSticker.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // The media scanner indexes the new image; app keeps the path that the command below
            // reads back.
            MediaScannerConnection.scanFile(this, new String[]{stickerPath}, new String[]{"image/*"}, null);
            app.setStickerPath(stickerPath);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Sticker image could not be saved", Toast.LENGTH_LONG).show();
            return;
        }
        // Called so that videoDurationSec holds this video's length before the progress handler
        // divides by it.
        formatFileDuration(new File(videoPath));
        // A millisecond timestamp gives each save a separate file in outputDir.
        this.outputName = System.currentTimeMillis() + ".mp4";
        this.outputFile = new File(this.outputDir, this.outputName);
        videoView.pause();

        // overlay the sticker image on top of the video
        runFfmpegCommand(new String[]{"-y", "-i", videoPath, "-i", app.getStickerPath(), "-filter_complex", "overlay=0:0", outputFile.getAbsolutePath()});
    }

    /**
     * Takes the previous sticker out of edit mode before putting the new one in it, so the old one
     * stops showing as edited.
     */
    private void selectSticker(StickerView stickerView) {
        StickerView previousSticker = this.selectedSticker;
        if (previousSticker != null) {
            previousSticker.setInEdit(false);
        }
        this.selectedSticker = stickerView;
        this.selectedSticker.setInEdit(true);
    }

    private void initViews() {
        backButton = findViewById(R.id.btCancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        saveButton = findViewById(R.id.btsave);
        saveButton.setOnClickListener(this);
        thumbnailView = findViewById(R.id.video_thumb);
        videoView = findViewById(R.id.videoView);
        stickerLayer = findViewById(R.id.frm_sticker);

        // A tap on the layer itself drops edit mode on the selected sticker.
        stickerLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stickerDeselectListener.onDeselect();
            }
        });

        playPauseButton = findViewById(R.id.video_playpause);
        seekBar=findViewById(R.id.playpause_seek);
        currentTimeText = findViewById(R.id.txt_currenttime);
        totalTimeText = findViewById(R.id.txt_totaltime);

        galleryButton=findViewById(R.id.ll_gallery);
        galleryButton.setOnClickListener(this);
        // A fresh MyApp made here, used in this screen only to carry the sticker path from
        // saveStickerAndProcess to the command.
        app = new MyApp();

        videoView.setVideoPath(videoPath);
        // Read right after setting the path; the prepared listener uses it as the time of the
        // preview frame.
        startPosition = videoView.getCurrentPosition();

        // As on the save screen, a frame at startPosition covers the video once prepared, a seek
        // to that position replaces it if decoding runs out of memory, and the retriever is
        // released either way.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);

                try {
                    Bitmap thumbnail = retriever.getFrameAtTime(startPosition);
                    thumbnailView.setImageBitmap(thumbnail);
                } catch (OutOfMemoryError e) {
                    videoView.seekTo(startPosition);
                }
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Clears the preview frame on every press; starting playback also posts progressUpdater
        // again.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thumbnailView.setImageBitmap(null);
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.play);
                } else {
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.pause);
                    startProgressUpdates();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pause progress updates when the user starts dragging the SeekBar
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Update the video playback position and resume progress updates
                handler.removeCallbacks(progressUpdater);
                // The seek bar's maximum is the duration in ms, so its progress is a playback
                // position that seekTo takes directly.
                videoView.seekTo(seekBar.getProgress());
                startProgressUpdates();
            }
        });


    }

    private void startProgressUpdates() {
        handler.postDelayed(progressUpdater, 100);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    /**
     * Shows the interstitial only if one has loaded; otherwise the save screen opens with no ad.
     */
    private void showInterstitialAd() {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the gallery pick. The picked image becomes a sticker that fills the
        // layer and is centred.
        if (requestCode == 1 && resultCode == RESULT_OK && intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            try {
                // The picked image is decoded at full size through the content resolver; an
                // IOException leaves the layer unchanged.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data);
                StickerView stickerView = new StickerView(this);
                stickerView.setBitmap(bitmap);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                stickerLayer.addView(stickerView, layoutParams);
                stickers.add(stickerView);
                // The new sticker enters edit mode and becomes the selected one, which takes the
                // previous sticker out of edit mode.
                stickerView.setInEdit(true);
                selectSticker(stickerView);
                stickerView.setOperationListener(new StickerView.OperationListener() {
                    @Override
                    public void onDelete() {
                        stickers.remove(stickerView);
                        stickerLayer.removeView(stickerView);
                    }

                    @Override
                    public void onSelect(StickerView stickerView) {
                        // selectedSticker is non-null here, because every sticker is selected as
                        // it is added.
                        selectedSticker.setInEdit(false);
                        selectedSticker = stickerView;
                        selectedSticker.setInEdit(true);
                    }

                    @Override
                    public void onBringToFront(StickerView stickerView) {
                        // Moves the sticker to the end of the stickers list: with three stickers,
                        // index 0 is removed and re-added at index 2, and a sticker already last
                        // stays put.
                        int index = stickers.indexOf(stickerView);
                        if (index != stickers.size() - 1) {
                            StickerView movedSticker = (StickerView) stickers.remove(index);
                            stickers.add(stickers.size(), movedSticker);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The save screen has returned, so this screen reports RESULT_OK to its caller and closes.
        if (requestCode == 123) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Save drops edit mode before rendering the layer. The gallery button pauses playback,
        // resets the icon to play and asks for an image with request code 1.
        switch (v.getId()) {
            case R.id.btsave:
                stickerDeselectListener.onDeselect();
                saveStickerAndProcess(createLayoutBitmap(stickerLayer));
                break;
            case R.id.ll_gallery:
                videoView.pause();
                playPauseButton.setImageResource(R.drawable.play);
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
                break;
        }
    }
}
