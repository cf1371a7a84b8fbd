// Stand-in for the ffmpeg Android library, whose binaries run on Android alone: it hands the work
// on to the machine's ffmpeg program, named by the system property "ffmpeg.program" (default ffmpeg).
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private volatile boolean running;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    private static String program() {
        return System.getProperty("ffmpeg.program", "ffmpeg");
    }

    /** Runs "ffmpeg -version": onSuccess on exit code 0, onFailure otherwise. */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // The library loads on a background task and then calls onFinish. This stub answers before
        // returning and never calls onFinish.
        try {
            Process process = new ProcessBuilder(program(), "-version")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor() == 0) {
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
        } catch (Exception e) {
            throw new FFmpegNotSupportedException();
        }
    }

    /**
     * Runs ffmpeg with these arguments on a thread of its own. The handler hears, on the main
     * thread, onStart, each line of output (progress lines end in \r), onSuccess or onFailure with
     * the whole output, then onFinish.
     */
    public void execute(String[] command, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException();
        }
        running = true;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(handler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int exitCode;
            try {
                List<String> arguments = new ArrayList<>(Arrays.asList(command));
                arguments.add(0, program());
                Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = reader.readLine()) != null; ) {
                    output.append(line).append('\n');
                    String progress = line;
                    mainHandler.post(() -> handler.onProgress(progress));
                }
                exitCode = process.waitFor();
            } catch (Exception e) {
                output.append(e);
                exitCode = -1;
            }
            boolean success = exitCode == 0;
            mainHandler.post(() -> {
                running = false;
                if (success) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            });
        }).start();
    }
}
