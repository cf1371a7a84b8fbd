// Stand-in for the ffmpeg Android library; see FFmpeg.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Thrown by FFmpeg.loadBinary when the ffmpeg program cannot be run on this device. */
public class FFmpegNotSupportedException extends Exception {
}
