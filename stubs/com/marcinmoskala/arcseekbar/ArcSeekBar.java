// Stand-in for ArcSeekBar (com.marcinmoskala.arcseekbar is not served by any registry): a slider drawn
// as a 270-degree arc open at the bottom, progress 0..100; touching or dragging along the arc sets the
// progress and tells the listener.
package com.marcinmoskala.arcseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class ArcSeekBar extends View {
    private static final int MAX = 100;
    private static final float START_ANGLE = 135f;  // degrees clockwise from 3 o'clock
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;
    private final float thumbRadius;

    private int progress;
    private ProgressListener listener;

    public ArcSeekBar(Context context) {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 8 * density;
        thumbRadius = 10 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(0xFFFF8F00);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(0xFFFF8F00);
        setClickable(true);
    }

    public int getProgress() {
        return progress;
    }

    /** Sets the progress (clamped to 0..100); a changed value is passed to the listener. */
    public void setProgress(int progress) {
        int p = Math.max(0, Math.min(MAX, progress));
        if (p == this.progress) {
            return;
        }
        this.progress = p;
        invalidate();
        if (listener != null) {
            listener.invoke(p);
        }
    }

    public void setOnProgressChangedListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!updateOval()) {
            return;
        }
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        float sweep = SWEEP_ANGLE * progress / MAX;
        if (sweep > 0) {
            canvas.drawArc(oval, START_ANGLE, sweep, false, progressPaint);
        }
        double angle = Math.toRadians(START_ANGLE + sweep);
        float r = oval.width() / 2;
        canvas.drawCircle(oval.centerX() + (float) (r * Math.cos(angle)),
                oval.centerY() + (float) (r * Math.sin(angle)), thumbRadius, thumbPaint);
    }

    /** Places the arc's square in the middle of the padded area; false when there is no room. */
    private boolean updateOval() {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float w = getWidth() - left - getPaddingRight();
        float h = getHeight() - top - getPaddingBottom();
        float size = Math.min(w, h) - 2 * Math.max(thumbRadius, strokeWidth / 2);
        if (size <= 0) {
            return false;
        }
        float cx = left + w / 2;
        float cy = top + h / 2;
        oval.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !updateOval()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                trackTouch(event.getX(), event.getY());
                setPressed(false);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Turns a touch point into progress by its angle around the arc's centre. */
    private void trackTouch(float x, float y) {
        double deg = Math.toDegrees(Math.atan2(y - oval.centerY(), x - oval.centerX()));
        double along = deg - START_ANGLE;
        while (along < 0) {
            along += 360;
        }
        while (along >= 360) {
            along -= 360;
        }
        if (along > SWEEP_ANGLE) {
            // In the gap at the bottom: stay at the end on the current progress's side, so a drag
            // into the gap does not jump from one end to the other.
            along = (progress * 2 >= MAX) ? SWEEP_ANGLE : 0;
        }
        setProgress((int) Math.round(along / SWEEP_ANGLE * MAX));
    }
}
