/*
 * Collects touch points into one Path, marks the view as non-empty once a segment is drawn, and
 * redraws after each handled event. getBitmapByteArray renders the same path with the same paint
 * onto a white bitmap the size of the view.
 */
package ru.drasazo.ordermachine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * A canvas the client signs on with a finger. The strokes are kept as one path.
 */
public class DrawableView extends View {

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays true until a move or lift adds a segment; a plain tap (down then up) also clears it,
     * because ACTION_UP draws a line too.
     */
    private boolean mEmpty = true;

    public DrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6f);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() is compared whole, so multi-touch actions carrying a pointer index fall to
        // the default branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts a new contour in the same path, so earlier strokes remain.
                mPath.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mPath.lineTo(event.getX(), event.getY());
                mEmpty = false;
                break;
            default:
                // Returning false for any other action, including cancel, leaves the path
                // unchanged and skips the redraw.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    /**
     * The signature on a white background, PNG-encoded.
     */
    public byte[] getBitmapByteArray() {
        // Math.max keeps the bitmap at least 1x1, because createBitmap throws for a zero width or
        // height, as it is before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
