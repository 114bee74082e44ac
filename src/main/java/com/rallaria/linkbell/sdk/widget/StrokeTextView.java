/*
 * Outlines the text: when a layout exists it is drawn once with the view's own paint set to a
 * black stroke 4 px wide, then the normal draw fills the text on top of it.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text with a dark outline, readable over a thumbnail: an outline pass, then the normal text.
 */
public class StrokeTextView extends AppCompatTextView {
    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getLayout() != null) {
            Paint paint = getPaint();
            canvas.save();
            // Offsets by the text paddings so the stroked layout lines up with the fill pass drawn
            // by the superclass.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.BLACK);
            getLayout().draw(canvas);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }
}
