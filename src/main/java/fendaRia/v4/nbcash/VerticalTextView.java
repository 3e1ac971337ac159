/*
 * Draws its text turned a quarter turn so it reads bottom to top. It measures as a normal text
 * view, swaps the measured width and height, and paints the string itself on a rotated canvas
 * using the unswapped sizes saved during measurement.
 */
package fendaRia.v4.nbcash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class VerticalTextView extends TextView {

    private final Rect textBounds = new Rect();
    private int measuredHeight;
    private int measuredWidth;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String getPlainText() {
        return super.getText().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.save();

        // Moves the origin to the bottom-right corner of the swapped view, so after the -90
        // rotation the text's x axis points up and its y axis points right.
        canvas.translate(measuredHeight, measuredWidth);

        canvas.rotate(-90);
        Paint textPaint = getPaint();
        textPaint.setColor(getTextColors().getDefaultColor());
        String plainText = getPlainText();
        textPaint.getTextBounds(plainText, 0, plainText.length(), textBounds);
        // Example: a view 40 wide with text bounds 20 tall gives (20 - 40) / 2 = -10, so the
        // baseline sits 10 px in from the right edge and the text spans about 10 to 30, centred.
        canvas.drawText(plainText, getCompoundPaddingLeft(), (textBounds.height() - measuredHeight ) / 2, textPaint);

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        // swap width and height so the rotated text fits
        setMeasuredDimension(measuredHeight, measuredWidth);
    }


}
