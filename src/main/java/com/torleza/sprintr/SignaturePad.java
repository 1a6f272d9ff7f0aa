/*
 * Records finger strokes as one Path drawn in black, and reports whether anything was touched,
 * which SignatureActivity checks before saving.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pad a signer draws on with a finger. It keeps the strokes as one path.
 */
public class SignaturePad extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean empty = true;

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down starts a new stroke; every other action, including up and cancel, extends the
        // current one to the event's latest point.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            path.moveTo(event.getX(), event.getY());
        else
            path.lineTo(event.getX(), event.getY());
        // Any touch, even a single tap, marks the pad as signed.
        empty = false;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    public boolean isEmpty() {
        return empty;
    }
}
