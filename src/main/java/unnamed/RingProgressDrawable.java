/*
 * Draws a spinning arc, an optional arrow head at its end and a transparent inner circle, driven
 * by an endlessly repeating ValueAnimator from 0 to 1. All drawing state lives in one RingState.
 * updateRing turns an animation fraction into the arc's start, end and rotation in turns of the
 * circle, and draw converts these to degrees. start snapshots the current arc and plays either a
 * 666 ms transition from it or a reset 1332 ms cycle, while stop cancels and zeroes everything.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.Objects;

/**
 * An indeterminate circular progress drawable with an optional arrow head.
 */
public class RingProgressDrawable extends Drawable implements Animatable {
    public static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    public static final Interpolator MATERIAL_INTERPOLATOR = new TrimInterpolator();
    /**
     * A single color, so the blend in updateColor goes from this color back to itself.
     */
    public static final int[] COLORS = new int[] {
        -0x1000000
    };

    public Resources resources;

    public Animator animator;
    public float rotation;
    /**
     * Set by start when an arc is already visible; it selects the transition branch of updateRing.
     */
    public boolean transitioning;

    public final RingState ringState;

    public RingProgressDrawable(Context context) {
        this.resources = Objects.requireNonNull(context).getResources();

        ringState = new RingState();
        ringState.colors = COLORS;
        ringState.setColorIndex(0);
        ringState.strokeWidth = 2.5f;
        ringState.ringPaint.setStrokeWidth(2.5f);
        invalidateSelf();
        animator = ValueAnimator.ofFloat(0, 1);
        ((ValueAnimator) animator).addUpdateListener(new RingUpdateListener(this, ringState));
        ((ValueAnimator) animator).setRepeatCount(ValueAnimator.INFINITE);
        ((ValueAnimator) animator).setRepeatMode(ValueAnimator.RESTART);
        ((ValueAnimator) animator).setInterpolator(LINEAR_INTERPOLATOR);
        animator.addListener(new RingAnimatorListener(this, ringState));
    }

    /**
     * Outside a transition, the arc grows during the first half of the fraction and shrinks from
     * its tail during the second half. Meanwhile its own rotation advances 0.21 turn per cycle,
     * and the canvas angle is (fraction + rotationOffset) × 216, so 0.5 with no offset gives 108
     * degrees. A fraction of exactly 1 without friendlyProgress leaves every value unchanged.
     */
    public void updateRing(float fraction, RingState ringState, boolean friendlyProgress) {
        if (transitioning) {
            updateColor(fraction, ringState);
            // targetRotation is one more than floor(rotationStart / 0.8): a rotationStart of 0.5
            // gives floor(0.625) + 1 = 1. TextBuilder.mapValue combines it with the fraction to
            // set currentRotation.
            float targetRotation = (float) (Math.floor(ringState.rotationStart / .8f) + 1);
            // The start moves from its snapshot toward 0.01 turn short of the fixed end, so at
            // fraction 1 the arc is a sliver.
            ringState.currentStart = ringState.startTrimStart + (ringState.endTrimStart - .01f - ringState.startTrimStart) * fraction;
            ringState.currentEnd = ringState.endTrimStart;
            ringState.currentRotation = TextBuilder.mapValue(targetRotation, ringState.rotationStart, fraction, ringState.rotationStart);
        } else if (friendlyProgress
                || fraction != 1f) {
            float startTrim;
            float endTrim;
            float rotationStart = ringState.rotationStart;

            if (fraction < .5f) {
                startTrim = ringState.startTrimStart;
                // End = start + 0.01 + 0.79 × the interpolated value; if the interpolator returns
                // 0.5, the arc spans 0.405 of a turn.
                endTrim = MATERIAL_INTERPOLATOR.getInterpolation(fraction / .5f) * .79f + .01f + startTrim;
            } else {
                endTrim = ringState.startTrimStart + .79f;
                // The end stays 0.79 turn past startTrimStart, and the length is 0.01 + 0.79 × (1
                // − interpolated value), so an interpolated 1 leaves 0.01 turn, which is 3.6
                // degrees.
                startTrim = endTrim - ((1f - MATERIAL_INTERPOLATOR.getInterpolation((fraction - .5f) / .5f)) * .79f + .01f);
            }
            float rotation = rotationStart + 0.20999998f * fraction;
            float rotation2 = fraction + rotationOffset;

            ringState.currentStart = startTrim;
            ringState.currentEnd = endTrim;
            ringState.currentRotation = rotation;
            rotation = rotation2 * 216;
            this.rotation = rotation;
        }
    }

    /**
     * Added to the fraction before the 216-degree scale in updateRing, so an offset of 1 turns the
     * canvas a further 216 degrees.
     */
    public float rotationOffset;

    /**
     * Converts dp to pixels with the display density and resets the color index but does not
     * invalidate; setStrokeSize does that afterwards. At density 2, size 0 gives a 6 px stroke, a
     * 22 px radius and a 24 × 12 px arrow.
     */
    public final void setStrokeDimensions(float centerRadius, float strokeWidth, float arrowWidth, float arrowHeight) {
        RingState ringState = this.ringState;
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final float screenDensity = metrics.density;

        ringState.strokeWidth = strokeWidth * screenDensity;
        ringState.ringPaint.setStrokeWidth(ringState.strokeWidth);
        ringState.centerOffset = centerRadius * screenDensity;
        ringState.setColorIndex(0);
        ringState.arrowWidth = (int) (arrowWidth * screenDensity);
        ringState.arrowHeight = (int) (arrowHeight * screenDensity);
    }

    public void setStrokeSize(int size) {
        // 0 selects the larger ring, any other value the smaller one
        switch (size) {
        case 0:
            setStrokeDimensions(11f, 3f, 12f, 6f);
            break;
        case 1:
        default:
            setStrokeDimensions(7.5f, 2.5f, 10f, 5f);
            break;
        }
        invalidateSelf();
    }

    public void updateColor(float fraction, RingState ringState) {
        if (fraction > .75f) {
            // Only the last quarter of the cycle blends toward the next color: a fraction of 0.875
            // becomes 0.5.
            fraction = (fraction - 0.75f) / (1f - 0.75f); // Updates interpolate between range
            int[] colors = ringState.colors;
            int colorIndex = ringState.colorIndex;
            int startColorInt = colors[colorIndex];
            int endColorInt = colors[(colorIndex + 1) % colors.length];

            int startA = (startColorInt >> 24) & 0xff;
            int startR = (startColorInt >> 16) & 0xff;
            int startG = (startColorInt >> 8) & 0xff;
            int startB = startColorInt & 0xff;

            int endA = (endColorInt >> 24) & 0xff;
            int endR = (endColorInt >> 16) & 0xff;
            int endG = (endColorInt >> 8) & 0xff;
            int endB = endColorInt & 0xff;

            // Addition binds tighter than shift, and shift tighter than |, so each channel is
            // interpolated and then moved into its byte. The & 0xff masks above undo the sign
            // extension of the alpha byte.
            ringState.currentColor = startA + (int) (fraction * (endA - startA))
                    << 24 | startR + (int) (fraction * (endR - startR)) << 16
                    | startG + (int) (fraction * (endG - startG)) << 8
                    | startB + (int) (fraction * (endB - startB));
        } else {
            ringState.currentColor = ringState.colors[ringState.colorIndex];
        }
    }

    @Override
    public void draw(Canvas c) {
        Rect bounds = getBounds();
        c.save();
        c.rotate(rotation, bounds.exactCenterX(), bounds.exactCenterY());
        RingState ringState = this.ringState;
        RectF ringBounds = ringState.ringBounds;
        float arcRadius = ringState.centerOffset + ringState.strokeWidth / 2f;
        // With no center radius set, the ring fits the smaller side of the bounds, less half the
        // wider of stroke and arrow. In 100 × 80 bounds with a 5 px stroke and a narrower arrow,
        // that is 40 − 2.5 = 37.5.
        if (ringState.centerOffset <= 0) {
            final float minSize = Math.min(bounds.width(), bounds.height());
            arcRadius = minSize / 2f - Math.max(ringState.arrowWidth * ringState.arrowScale / 2f, ringState.strokeWidth / 2f);
        }
        ringBounds.set(bounds.centerX() - arcRadius, bounds.centerY() - arcRadius,
                bounds.centerX() + arcRadius, bounds.centerY() + arcRadius);

        // Trims and rotation are in turns, so a start of 0.1 with a rotation of 0.2 is 108
        // degrees.
        float startAngle = (ringState.currentStart + ringState.currentRotation) * 360;
        float endAngle = (ringState.currentEnd + ringState.currentRotation) * 360;
        float sweepAngle = endAngle - startAngle;

        ringState.ringPaint.setColor(ringState.currentColor);
        // Paint.setColor also sets alpha, so the drawable's alpha has to be applied after it.
        ringState.ringPaint.setAlpha(ringState.alpha);

        float inset = ringState.strokeWidth / 2f;
        // The transparent circle is drawn half a stroke inside the arc; the inset is then reversed
        // so the arc uses the full bounds again.
        ringBounds.inset(inset, inset);
        c.drawCircle(ringBounds.centerX(), ringBounds.centerY(), ringBounds.width() / 2f, ringState.circlePaint);
        ringBounds.inset(-inset, -inset);

        c.drawArc(ringBounds, startAngle, sweepAngle, false, ringState.ringPaint);

        if (ringState.showArrow) {
            if (ringState.arrowPath == null) {
                ringState.arrowPath = new Path();
                ringState.arrowPath.setFillType(Path.FillType.EVEN_ODD);
            } else {
                ringState.arrowPath.reset();
            }
            final float minSize = Math.min(ringBounds.width(), ringBounds.height());
            float arrowRadius = minSize / 2f;
            final float inset2 = ringState.arrowWidth * ringState.arrowScale / 2f;
            ringState.arrowPath.moveTo(0, 0); // Moves the start
            ringState.arrowPath.lineTo(ringState.arrowWidth * ringState.arrowScale, 0); // Draws line
            ringState.arrowPath.lineTo((ringState.arrowWidth * ringState.arrowScale / 2f), (ringState.arrowHeight
                    * ringState.arrowScale)); // Draws line
            // The triangle, built at the origin, is moved so that it straddles the ring's
            // rightmost point, which is zero degrees, just below the center line. The canvas
            // rotation below then carries it to the arc's end angle.
            ringState.arrowPath.offset((ringBounds.centerX() + arrowRadius - inset2), ringBounds.centerY() + ringState.strokeWidth / 2f); // Move the
            // arrow
                                                                                                                                         // into place
            ringState.arrowPath.close(); // Closes the arrow

            ringState.arrowPaint.setColor(ringState.currentColor);
            ringState.arrowPaint.setAlpha(ringState.alpha);

            c.save();
            c.rotate(startAngle + sweepAngle, ringBounds.centerX(), ringBounds.centerY()); // Rotate
                                                                                           // the arrow
                                                                                           // head
            c.drawPath(ringState.arrowPath, ringState.arrowPaint);
            // This restore undoes only the arrow rotation; the final restore undoes the ring
            // rotation.
            c.restore();
        }
        c.restore();
    }

    @Override
    public int getAlpha() {
        return ringState.alpha;
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        ringState.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter goes only to the ring paint; the arrow and circle paints stay unfiltered.
        ringState.ringPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public void start() {
        animator.cancel();

        ringState.startTrimStart = ringState.currentStart;
        ringState.endTrimStart = ringState.currentEnd;
        ringState.rotationStart = ringState.currentRotation;

        // A visible arc plays the 666 ms transition from its current shape; a zero-length arc has
        // every value reset and plays the full 1332 ms cycle.
        if (ringState.endTrimStart != ringState.startTrimStart) {
            transitioning = true;
            animator.setDuration(666);
            animator.start();
        } else {
            ringState.setColorIndex(0);
            ringState.startTrimStart = 0f;
            ringState.endTrimStart = 0f;
            ringState.rotationStart = 0f;
            ringState.currentStart = 0f;
            ringState.currentEnd = 0f;
            ringState.currentRotation = 0f;
            animator.setDuration(1332);
            animator.start();
        }
    }

    @Override
    public void stop() {
        animator.cancel();
        // Zeroing the trims leaves an empty arc, so the next start takes the full-cycle branch.
        rotation = 0;

        this.ringState.setShowArrow(false);
        ringState.setColorIndex(0);
        ringState.startTrimStart = 0f;
        ringState.endTrimStart = 0f;
        ringState.rotationStart = 0f;
        ringState.currentStart = 0f;
        ringState.currentEnd = 0f;
        ringState.currentRotation = 0f;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }


    /**
     * The start fields are snapshots taken by start(); the current fields are the live arc that
     * draw renders, in turns of the circle.
     */
    public static class RingState {

        public int[] colors;
        public int colorIndex;
        public int currentColor;

        public float startTrimStart;
        public float endTrimStart;
        public float rotationStart;

        public final RectF ringBounds = new RectF();
        public final Paint ringPaint = new Paint();
        public final Paint arrowPaint = new Paint();
        public final Paint circlePaint = new Paint();

        public float currentStart = 0f;
        public float currentEnd = 0f;
        public float currentRotation = 0f;

        public float strokeWidth = 5f;
        public float arrowScale = 1f;
        public float centerOffset;
        public Path arrowPath;
        public int arrowWidth;
        public int arrowHeight;
        public int alpha = 255;

        public boolean showArrow;

        public RingState() {
            ringPaint.setStrokeCap(Paint.Cap.SQUARE);
            ringPaint.setAntiAlias(true);
            ringPaint.setStyle(Style.STROKE);
            arrowPaint.setStyle(Style.FILL);
            arrowPaint.setAntiAlias(true);
            circlePaint.setColor(Color.TRANSPARENT);
        }

        /**
         * colors must be assigned before this is called and index must fall within it, or this
         * throws.
         */
        public void setColorIndex(int index) {
            colorIndex = index;
            currentColor = colors[colorIndex];
        }

        public void setShowArrow(boolean show) {
            if (showArrow != show) {
                showArrow = show;
            }
        }
    }
}
