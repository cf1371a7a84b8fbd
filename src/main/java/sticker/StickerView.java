/*
 * Draws one bitmap in a rectangle that touches can move, resize or delete. The bitmap is fitted
 * when it is set or when the view is resized. onDraw paints it and, in edit mode, a frame and two
 * controls. ACTION_DOWN picks the gesture, and ACTION_MOVE applies it against the previous point
 * held in lastX and lastY. Delete, select and bring-to-front go to the OperationListener, which
 * must be set before a touch reaches the image or the delete control.
 */
package sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * One image over the video. In edit mode it draws a frame, a delete control at the top left
 * corner and a resize control at the bottom right one. A touch that misses the image and its
 * controls is not consumed, so it reaches the views underneath.
 */
public class StickerView extends View {

    public interface OperationListener {
        void onDelete();

        void onSelect(StickerView stickerView);

        void onBringToFront(StickerView stickerView);
    }

    /**
     * Gesture chosen on ACTION_DOWN; any action other than down or move resets it.
     */
    private static final int NONE = 0, MOVE = 1, RESIZE = 2;
    /**
     * 16 dp in pixels, for example 48 at density 3; the smallest width a resize allows is twice
     * this.
     */
    private final float controlRadius = 16 * getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF imageRect = new RectF();
    private Bitmap bitmap;
    private boolean inEdit;
    private OperationListener operationListener;
    private int mode = NONE;
    private float lastX, lastY;

    public StickerView(Context context) {
        super(context);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Before layout both sizes are 0, so fitImage does nothing and onSizeChanged fits the
        // image later.
        fitImage(getWidth(), getHeight());
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    /** Centres the image, scaled to fit inside half of the view. */
    private void fitImage(int width, int height) {
        if (bitmap == null || width == 0 || height == 0) {
            return;
        }
        // Example: a 1080 by 1920 view and a 200 by 50 bitmap give scale min(2.7, 19.2) = 2.7, so
        // the image is 540 by 135, centred at (540, 960).
        float scale = Math.min(width / 2f / bitmap.getWidth(), height / 2f / bitmap.getHeight());
        setImageSize(width / 2f, height / 2f, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        invalidate();
    }

    private void setImageSize(float centerX, float centerY, float width, float height) {
        imageRect.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fitImage(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, paint);
        if (inEdit) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(controlRadius / 8);
            paint.setColor(Color.WHITE);
            canvas.drawRect(imageRect, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(imageRect.left, imageRect.top, controlRadius, paint);
            paint.setColor(Color.BLUE);
            canvas.drawCircle(imageRect.right, imageRect.bottom, controlRadius, paint);
        }
    }

    private boolean onControl(float x, float y, float controlX, float controlY) {
        return inEdit && Math.hypot(x - controlX, y - controlY) <= controlRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Delete is checked first, and it consumes the down without updating lastX and
                // lastY.
                if (onControl(x, y, imageRect.left, imageRect.top)) {
                    operationListener.onDelete();
                    return true;
                }
                if (onControl(x, y, imageRect.right, imageRect.bottom)) {
                    mode = RESIZE;
                } else if (imageRect.contains(x, y)) {
                    mode = MOVE;
                    operationListener.onSelect(this);
                    operationListener.onBringToFront(this);
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    // Moves by the distance since the previous event; going from (100, 200) to
                    // (100, 260) shifts the image 60 px down.
                    imageRect.offset(x - lastX, y - lastY);
                } else if (mode == RESIZE) {
                    float centerX = imageRect.centerX(), centerY = imageRect.centerY();
                    // Ratio of the finger's distance from the centre now to its distance before;
                    // 120 px over 100 px scales by 1.2.
                    float scale = (float) (Math.hypot(x - centerX, y - centerY) / Math.hypot(lastX - centerX, lastY - centerY));
                    // If the previous point was on the centre the ratio is infinite, or NaN if
                    // both points were; both fail this test. Widths under twice controlRadius are
                    // refused too.
                    if (!Float.isInfinite(scale) && imageRect.width() * scale >= controlRadius * 2) {
                        setImageSize(centerX, centerY, imageRect.width() * scale, imageRect.height() * scale);
                    }
                }
                invalidate();
                break;
            default:
                mode = NONE;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
