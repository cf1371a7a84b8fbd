/*
 * Keeps one sticker path for the process on the Application object; it is null until
 * setStickerPath runs.
 */
package uvz.photoonvideo.photo.onvideo.videopephotolagaye.appController;

import android.app.Application;

public class MyApp extends Application {
    private String stickerPath;

    public String getStickerPath() {
        return stickerPath;
    }

    public void setStickerPath(String stickerPath) {
        this.stickerPath = stickerPath;
    }
}
