/*
 * Seek bar that draws its own gray track and a cyan bar that grows from the centre toward the
 * progress value, with 50 taken as the middle. Standard SeekBar drawing follows on top of these
 * rectangles.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {

    private Paint paint;
    private Rect rect;
    /**
     * Track thickness in pixels, centred on the view's vertical middle.
     */
    private int seekbar_height;

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rect = new Rect();
        paint = new Paint();
        seekbar_height = 6;
    }

    public CustomSeekBar(Context context) {
        super(context);
        rect = new Rect();
        paint = new Paint();
        seekbar_height = 6;
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        rect = new Rect();
        paint = new Paint();
        seekbar_height = 6;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The gray track is inset at both ends by the thumb offset, so it lines up with the
        // thumb's range.
        rect.set( 0+ getThumbOffset(),
                getHeight() / 2 - seekbar_height / 2,
                getWidth() -getThumbOffset(),
                getHeight() / 2 + seekbar_height / 2);
        paint.setColor(Color.GRAY);
        canvas.drawRect(rect, paint);
        if (getProgress() > 50) {
            // Each progress unit is getWidth()/100 pixels, using integer division. At width 400
            // and progress 70, the bar runs from 200 to 200 + 4·20 = 280. At width 250 the step is
            // 2, so progress 100 reaches only 225.
            rect.set(getWidth() / 2,
                    getHeight() / 2 - seekbar_height / 2,
                    getWidth() / 2 +  (getWidth() / 100 )* (getProgress()-50),
                    getHeight() / 2 + seekbar_height / 2);
            paint.setColor(Color.CYAN);
            canvas.drawRect(rect, paint);
        }

        // Mirrors the case above, toward the left. At progress exactly 50 neither branch runs, so
        // no cyan bar is drawn.
        if (getProgress() < 50) {
            rect.set(getWidth() / 2  - (getWidth() / 100 ) * (50-getProgress()),
                    getHeight() / 2 - seekbar_height / 2,
                    getWidth() / 2,
                    getHeight() / 2 + seekbar_height / 2);

            paint.setColor(Color.CYAN);
            canvas.drawRect(rect, paint);
        }
        // Called last, so the standard progress drawable and thumb are drawn over the custom
        // rectangles.
        super.onDraw(canvas);
    }
}
