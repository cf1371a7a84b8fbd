package errors;

/** Thrown by FFmpeg.execute while an earlier command is still running. */
public class FfmpegExecuteException extends Exception {
}
