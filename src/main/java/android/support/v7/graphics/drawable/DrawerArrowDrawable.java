/*
 * Draws a stroked icon that morphs from three horizontal bars into an arrow as progress goes from
 * 0 to 1. The constructor reads colour, thickness, sizes and the spin flag from the theme, and the
 * setters change that state and call invalidateSelf only when a value differs. draw rebuilds one
 * Path around the origin on every call, interpolating each length and angle with lerp. It then
 * moves and rotates the canvas by layout direction, spin and flip before stroking.
 */
package android.support.v7.graphics.drawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.appcompat.R;
import android.view.View;

public class DrawerArrowDrawable extends Drawable {
    /**
     * Forty-five degrees in radians: the tilt the outer bars reach at full progress, also used to
     * derive barOffset.
     */
    private static final float ANGLE = ((float) Math.toRadians(45.0d));
    private float arrowHeadLength;
    private float arrowShaftLength;
    private float barLength;
    private float barOffset;
    /**
     * Read only by draw's switch, where 2 falls into the default branch that follows the layout
     * direction.
     */
    private int direction = 2;
    private final int drawableSize;
    private boolean flipped = false;
    private float gapSize;
    private boolean spinEnabled;
    private final Paint paint = new Paint();
    private final Path path = new Path();
    /**
     * Interpolation factor for draw; setProgress stores it unclamped, so values outside 0 to 1
     * extrapolate every lerp.
     */
    private float progress;

    public DrawerArrowDrawable(Context context) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.MITER);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setAntiAlias(true);
        // Attributes come from the DrawerArrowToggle styleable, using the theme's drawerArrowStyle
        // and falling back to the AppCompat base style.
        TypedArray a = context.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        setColor(a.getColor(R.styleable.DrawerArrowToggle_color, 0));
        setThickness(a.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0f));
        setSpinEnabled(a.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
        setGapSize(Math.round(a.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        this.drawableSize = a.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.barLength = Math.round(a.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.arrowHeadLength = Math.round(a.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.arrowShaftLength = a.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        a.recycle();
    }

    public void setColor(int color) {
        if (color != this.paint.getColor()) {
            this.paint.setColor(color);
            invalidateSelf();
        }
    }

    public void setThickness(float width) {
        if (this.paint.getStrokeWidth() != width) {
            this.paint.setStrokeWidth(width);
            // Half the stroke width projected at 45 degrees; a width of 2 gives 1 × 0.707 ≈ 0.707.
            // draw uses it to trim both ends of the middle bar and as the outer bars' final
            // offset.
            this.barOffset = (float) ((width / 2.0f) * Math.cos(ANGLE));
            invalidateSelf();
        }
    }

    public void setGapSize(float gapSize) {
        if (gapSize != this.gapSize) {
            this.gapSize = gapSize;
            invalidateSelf();
        }
    }

    public void setSpinEnabled(boolean enabled) {
        if (this.spinEnabled != enabled) {
            this.spinEnabled = enabled;
            invalidateSelf();
        }
    }

    public void setFlipped(boolean flipped) {
        if (this.flipped != flipped) {
            this.flipped = flipped;
            invalidateSelf();
        }
    }

    public void draw(Canvas canvas) {
        int i;
        boolean rtl;
        Rect bounds = getBounds();
        // Direction 0 forces rtl off and 1 forces it on. Direction 3 sets rtl when the layout
        // direction is left to right. Any other value, including the default 2, sets rtl when it
        // is right to left.
        switch (this.direction) {
            case 0:
                rtl = false;
                break;
            case 1:
                rtl = true;
                break;
            case 3:
                if (DrawableCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_LTR) {
                    rtl = true;
                    break;
                } else {
                    rtl = false;
                    break;
                }
            default:
                if (DrawableCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL) {
                    rtl = true;
                    break;
                } else {
                    rtl = false;
                    break;
                }
        }
        // The diagonal of a square with side arrowHeadLength, that is arrowHeadLength × √2; a head
        // length of 8 gives about 11.31.
        float arrowSize = (float) Math.sqrt(((this.arrowHeadLength * this.arrowHeadLength) * 2.0f) * 1.0f);
        float topBottomArrowSize = lerp(this.barLength, arrowSize, this.progress);
        float middleBarSize = lerp(this.barLength, this.arrowShaftLength, this.progress);
        float middleBarCut = Math.round(lerp(0.0f, this.barOffset, this.progress));
        float rotation = lerp(0.0f, ANGLE, this.progress);
        // Without rtl the angle runs from -180 to 0, with rtl from 0 to 180, so either way the
        // canvas turns half a circle over the full progress range.
        float canvasRotate = lerp(rtl ? 0.0f : -180.0f, rtl ? 180.0f : 0.0f, this.progress);
        // Horizontal and vertical extent of each outer bar; at progress 0 the rotation is 0, so
        // the width is the whole barLength and the height is 0.
        float arrowWidth = Math.round(topBottomArrowSize * Math.cos(rotation));
        float arrowHeight = Math.round(topBottomArrowSize * Math.sin(rotation));
        this.path.rewind();
        // At progress 0 the outer bars sit one gap plus one stroke width from the middle bar; at
        // progress 1 the offset becomes -barOffset, just past the centre line.
        float topBottomBarOffset = lerp(this.gapSize + this.paint.getStrokeWidth(), -this.barOffset, this.progress);
        float arrowEdge = (-middleBarSize) / 2.0f;
        // The middle bar is centred on the origin: it starts at -middleBarSize/2, moved right by
        // the cut, and is shortened by the cut at each end.
        this.path.moveTo(arrowEdge + middleBarCut, 0.0f);
        this.path.rLineTo(middleBarSize - (2.0f * middleBarCut), 0.0f);
        // Both outer bars start at the same left edge and mirror each other across the x axis.
        this.path.moveTo(arrowEdge, topBottomBarOffset);
        this.path.rLineTo(arrowWidth, arrowHeight);
        this.path.moveTo(arrowEdge, -topBottomBarOffset);
        this.path.rLineTo(arrowWidth, -arrowHeight);
        this.path.close();
        canvas.save();
        float strokeWidth = this.paint.getStrokeWidth();
        // The int cast makes the division by 4 an integer one, so the result rounds down to an
        // even number. With height 24, stroke 2 and gap 3: 24 − 6 − 6 = 12, 12 / 4 = 3, times 2 =
        // 6, and translateY is 6 + 3 + 3 = 12, the vertical centre.
        float extraMove = (int) (bounds.height() - (3.0f * strokeWidth) - (this.gapSize * 2.0f)) / 4 * 2;
        float translateY = (float) (extraMove + (strokeWidth * 1.5d + this.gapSize));
        canvas.translate(bounds.centerX(), translateY);
        if (this.spinEnabled) {
            // The spin reverses when exactly one of rtl and flipped is set.
            if (rtl ^ this.flipped) {
                i = -1;
            } else {
                i = 1;
            }
            canvas.rotate(i * canvasRotate);
        } else if (rtl) {
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.path, this.paint);
        // Undoes the translate and rotate so they do not build up on the caller's canvas.
        canvas.restore();
    }

    public void setAlpha(int alpha) {
        if (alpha != this.paint.getAlpha()) {
            this.paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
        invalidateSelf();
    }

    /**
     * Width and height both return drawableSize, so the intrinsic shape is square, and 0 when the
     * attribute is absent.
     */
    public int getIntrinsicHeight() {
        return this.drawableSize;
    }

    public int getIntrinsicWidth() {
        return this.drawableSize;
    }

    public int getOpacity() {
        // Translucent, since the paint uses alpha and anti-aliasing.
        return PixelFormat.TRANSLUCENT;
    }

    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }

    /**
     * Linear interpolation: t = 0 gives a and t = 1 gives b; lerp(0, 180, 0.25) is 45.
     */
    private static float lerp(float a, float b, float t) {
        return ((b - a) * t) + a;
    }
}
