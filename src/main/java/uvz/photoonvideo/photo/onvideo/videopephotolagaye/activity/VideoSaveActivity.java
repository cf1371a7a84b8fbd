/*
 * Plays back a finished video whose path arrives in the "videopath" intent extra, and offers ways
 * to share it. onCreate loads a banner into the ad container and reads the path. Only then does it
 * call initViews, which points the VideoView at that path and shows a still frame once the player
 * is prepared. initViews also wires the play/pause button to a runnable that reposts itself and
 * keeps the seek bar and time labels in step. Every share button goes to the one onClick, which
 * builds a single send intent and then either pins it to one app's package or opens the system
 * chooser.
 */
package uvz.photoonvideo.photo.onvideo.videopephotolagaye.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

import uvz.photoonvideo.photo.onvideo.videopephotolagaye.R;
import uvz.photoonvideo.photo.onvideo.videopephotolagaye.adclass.BannerAdLoader;

public class VideoSaveActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backButton;
    private VideoView videoView;
    private ImageView thumbnailView;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    private int startPosition;
    private String videoPath;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageView whatsappButton;
    private ImageView facebookButton;
    private ImageView instagramButton;
    private ImageView twitterButton;
    private ImageView moreButton;
    private FrameLayout adContainer;

    /**
     * Main-thread handler that runs progressUpdater; onDestroy removes its pending posts so the
     * loop stops with the screen.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the player position and duration into the seek bar and both labels, then reposts
     * itself 100 ms later, so after the first post it repeats until removeCallbacks runs; each
     * press that starts playback posts it once more.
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

    /**
     * Turns a millisecond count given as decimal text into unpadded hours:minutes:seconds; for
     * "3725000" that is 3725 s, 62 min and 5 s, so the result is "1:2:5". Text that is not a whole
     * number makes Long.valueOf throw NumberFormatException.
     */
    public static String formatTime(String millis) {
        long totalSeconds = Long.valueOf(millis) / 1000;
        long totalMinutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return totalMinutes / 60 + ":" + totalMinutes % 60 + ":" + seconds;
    }

    private void initViews() {
        backButton = findViewById(R.id.bthome);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        videoView = findViewById(R.id.videoView);
        thumbnailView = findViewById(R.id.videothumb);
        playPauseButton = findViewById(R.id.video_playpause);
        seekBar = findViewById(R.id.playpause_seek);
        currentTimeText = findViewById(R.id.txt_currenttime);
        totalTimeText = findViewById(R.id.txt_totaltime);

        whatsappButton = findViewById(R.id.iv_whatsapp);
        facebookButton = findViewById(R.id.iv_facebook);
        instagramButton = findViewById(R.id.iv_insta);
        twitterButton = findViewById(R.id.iv_twitter);
        moreButton = findViewById(R.id.iv_more);

        whatsappButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        instagramButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // videoPath must already be set by onCreate, since both the player and the prepared
        // listener below read it.
        videoView.setVideoPath(videoPath);
        startPosition = videoView.getCurrentPosition();

        // Once prepared, a frame at startPosition is read from the file and shown in the thumbnail
        // view, which sits over the video until play is pressed; if decoding that frame runs out
        // of memory, the player seeks to that position instead.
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
                // The retriever is released whether or not a frame was read; a release failure is
                // only printed.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The still frame is cleared on every press so the live video shows from then on.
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
    }

    private void startProgressUpdates() {
        handler.postDelayed(progressUpdater, 100);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // One send intent serves every button: the video goes as a file Uri in EXTRA_STREAM, and a
        // line with the app name and its store listing goes in EXTRA_TEXT.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");

        // Add Google Play Store link to the shared text
        String shareBody = getResources().getString(R.string.app_name) + " Create By : https://play.google.com/store/apps/details?id=" + getPackageName();
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));

        // Each named button sets the intent's package so only that app can receive it; if it is
        // not installed, startActivity throws and the catch shows a toast. The more button goes
        // through a chooser, so no package is set there.
        switch (v.getId()) {
            case R.id.iv_whatsapp:
                try {
                    shareIntent.setPackage("com.whatsapp");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "WhatsApp doesn't installed", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_facebook:
                try {
                    shareIntent.setPackage("com.facebook.katana");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Facebook doesn't installed", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_insta:
                try {
                    shareIntent.setPackage("com.instagram.android");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Instagram doesn't installed", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_twitter:
                try {
                    shareIntent.setPackage("com.twitter.android");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Twitter doesn't installed", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_more:
                startActivity(Intent.createChooser(shareIntent, "Share Image using"));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_save);

        adContainer = findViewById(R.id.adMobView);
        BannerAdLoader.loadAdForSaveScreen(VideoSaveActivity.this,adContainer);

        // Read before initViews, because initViews hands the path straight to the VideoView.
        videoPath = getIntent().getStringExtra("videopath");
        initViews();
    }
}
