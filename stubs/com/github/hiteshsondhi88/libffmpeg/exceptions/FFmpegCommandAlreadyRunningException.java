// Stand-in for the ffmpeg Android library; see FFmpeg.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Thrown by FFmpeg.execute while an earlier command is still running. */
public class FFmpegCommandAlreadyRunningException extends Exception {
}
