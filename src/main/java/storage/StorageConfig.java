package storage;

import android.os.Environment;

import java.io.File;

/**
 * The path is fixed once, when the class loads.
 */
public class StorageConfig {
    /** Where the editor writes the rendered sticker layer before ffmpeg overlays it. */
    public static final File stickerDir = new File(Environment.getExternalStorageDirectory(), "PhotoOnVideo/Sticker");
}
