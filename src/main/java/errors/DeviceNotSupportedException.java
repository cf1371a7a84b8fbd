package errors;

/** Thrown by FFmpeg.loadBinary when the ffmpeg program cannot be run on this device. */
public class DeviceNotSupportedException extends Exception {
}
