/*
 * Draws a straight top edge with a circular cutout for a cradle, with small rounded corners where
 * the cutout meets the edge. getEdgePath draws a plain line when depth is zero or when the cradle
 * sits too low to reach the edge. Otherwise it draws a line to the left corner, the left corner
 * arc, the cutout arc and the right corner arc, then a line to the end. The constructor passes the
 * vertical offset through a setter that rejects negative values.
 */
package unnamed;

import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.ShapePath;

public class CradleShape extends EdgeTreatment implements Cloneable {
   public float horizontalOffset;
   public float cradleVerticalOffset;
   public float cornerRadius;
   public float depth;
   public float cradleRadius;

   public CradleShape(float cradleRadius, float cornerRadius, float cradleVerticalOffset) {
      this.cradleRadius = cradleRadius;
      this.cornerRadius = cornerRadius;
      this.setCradleVerticalOffset(cradleVerticalOffset);
      this.horizontalOffset = 0.0F;
   }

   @Override
   public void getEdgePath(float length, float cradleCenterHorizontalOffset, float fabSize, ShapePath pathSink) {
      if (this.depth == 0.0F) {
         pathSink.lineTo(length, 0.0F);
      } else {
         float diameter = this.depth + this.cradleRadius * 2.0F;
         float r = diameter / 2.0F;
         float scaledCornerRadius = this.cornerRadius * fabSize;
         float cradleCenterX = cradleCenterHorizontalOffset + this.horizontalOffset;
         // Computes (1 - fabSize) * r + cradleVerticalOffset * fabSize, so fabSize 1 gives the
         // plain offset and fabSize 0 gives r.
         float cradleCenterY = TextBuilder.mapValue(1.0F, fabSize, r, this.cradleVerticalOffset * fabSize);
         float cosTheta = cradleCenterY / r;
         // A center at least r below the edge means the circle never crosses it, so no cutout is
         // drawn.
         if (cosTheta >= 1.0F) {
            pathSink.lineTo(length, 0.0F);
         } else {
            float verticalOffset = cradleCenterY + scaledCornerRadius;
            float effectiveRadius = r + scaledCornerRadius;
            // Half-width where the circle widened by the corner radius crosses the line one corner
            // radius away, by Pythagoras: r 10, corner 2, centerY 4 gives sqrt(144 - 36) ≈ 10.39.
            float cutoutRadius = (float)Math.sqrt((double)(effectiveRadius * effectiveRadius - verticalOffset * verticalOffset));
            float xLeft = cradleCenterX - cutoutRadius;
            float xRight = cradleCenterX + cutoutRadius;
            float vDistance = cutoutRadius / verticalOffset;
            // Angle between the vertical and the line from the cutout center to a corner center;
            // the example gives atan(10.39 / 6) = 60 degrees, so topLeftCornerStartAngle is 30.
            float theta = (float)Math.toDegrees(Math.atan((double)vDistance));
            float topLeftCornerStartAngle = 90.0F - theta;
            pathSink.lineTo(xLeft, 0.0F);
            pathSink.addArc(xLeft - scaledCornerRadius, 0.0F, xLeft + scaledCornerRadius, scaledCornerRadius * 2.0F, 270.0F, theta);
            // The oval is centered at (cradleCenterX, -cradleCenterY); the example starts at 150
            // degrees and sweeps 2 * 30 - 180 = -120.
            pathSink.addArc(cradleCenterX - r, -r - cradleCenterY, cradleCenterX + r, r - cradleCenterY, 180.0F - topLeftCornerStartAngle, topLeftCornerStartAngle * 2.0F - 180.0F);
            // Mirror of the left corner arc, ending at 270 degrees.
            pathSink.addArc(xRight - scaledCornerRadius, 0.0F, xRight + scaledCornerRadius, scaledCornerRadius * 2.0F, 270.0F - theta, theta);
            pathSink.lineTo(length, 0.0F);
         }
      }
   }

   public void setCradleVerticalOffset(float cradleVerticalOffset) {
      if (cradleVerticalOffset < 0.0F) {
         throw new IllegalArgumentException("cradleVerticalOffset must be positive.");
      } else {
         this.cradleVerticalOffset = cradleVerticalOffset;
      }
   }
}
