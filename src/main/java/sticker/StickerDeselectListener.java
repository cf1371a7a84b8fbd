/*
 * Declares a single no-argument callback, onDeselect, for implementers to supply.
 */
package sticker;

public interface StickerDeselectListener {
    void onDeselect();
}
