// Stand-in for the MaterialAnimatedSwitch library by glomadrian (not served by any reachable
// repository): a plain, unanimated toggle. A click toggles it and tells the listener twice, as the
// library does (its ball and the ball's shadow painter each report the end of the move); it draws
// a rounded track with a round knob, coloured per state.
package com.github.glomadrian.materialanimatedswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MaterialAnimatedSwitch extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    private static final int TRACK_COLOR_OFF = Color.rgb(0xBD, 0xBD, 0xBD);
    private static final int TRACK_COLOR_ON = Color.rgb(0x80, 0xCB, 0xC4);
    private static final int KNOB_COLOR_OFF = Color.rgb(0xFA, 0xFA, 0xFA);
    private static final int KNOB_COLOR_ON = Color.rgb(0x00, 0x96, 0x88);
    private static final int DEFAULT_WIDTH_DP = 48;
    private static final int DEFAULT_HEIGHT_DP = 28;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private boolean mChecked;
    private OnCheckedChangeListener mListener;

    public MaterialAnimatedSwitch(Context context) {
        this(context, null);
    }

    public MaterialAnimatedSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialAnimatedSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
    }

    public boolean isChecked() {
        return mChecked;
    }

    /** Flips the state, redraws and tells the listener twice with the new state. */
    public void toggle() {
        mChecked = !mChecked;
        invalidate();
        for (int painter = 0; painter < 2 && mListener != null; painter++) {
            mListener.onCheckedChanged(mChecked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = getPaddingLeft() + getPaddingRight() + Math.round(DEFAULT_WIDTH_DP * density);
        int height = getPaddingTop() + getPaddingBottom() + Math.round(DEFAULT_HEIGHT_DP * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        if (right <= left || height <= 0) {
            return;
        }
        float knobRadius = height / 2;
        float inset = height / 5;

        mTrack.set(left, top + inset, right, bottom - inset);
        float trackRadius = mTrack.height() / 2;
        mPaint.setColor(mChecked ? TRACK_COLOR_ON : TRACK_COLOR_OFF);
        canvas.drawRoundRect(mTrack, trackRadius, trackRadius, mPaint);

        float knobX = mChecked ? right - knobRadius : left + knobRadius;
        mPaint.setColor(mChecked ? KNOB_COLOR_ON : KNOB_COLOR_OFF);
        canvas.drawCircle(knobX, top + knobRadius, knobRadius, mPaint);
    }
}
