/*
 * Interpolates between two ARGB colors in linear light. Red, green and blue are raised to the
 * power 2.2, combined with the fraction by TextBuilder.mapValue, and raised back by 1/2.2. Alpha
 * is combined as a plain 0..1 value. The result is packed again as a boxed int.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class GammaArgbEvaluator implements TypeEvaluator {
    public static final GammaArgbEvaluator INSTANCE = new GammaArgbEvaluator();

    @Override
    public Object evaluate(float fraction, Object obj, Object obj2) {
        int i = (Integer) obj;
        float startA = ((float) ((i >> 24) & 255)) / 255.0f;
        int i2 = (Integer) obj2;
        // Each channel byte is scaled to 0..1 and raised to 2.2. For example, 128/255 ≈ 0.502
        // becomes about 0.22.
        float startR = (float) Math.pow((double) (((float) ((i >> 16) & 255)) / 255.0f), 2.2d);
        float startG = (float) Math.pow((double) (((float) ((i >> 8) & 255)) / 255.0f), 2.2d);
        float startB = (float) Math.pow((double) (((float) (i & 255)) / 255.0f), 2.2d);
        float endR = (float) Math.pow((double) (((float) ((i2 >> 16) & 255)) / 255.0f), 2.2d);
        float endG = (float) Math.pow((double) (((float) ((i2 >> 8) & 255)) / 255.0f), 2.2d);
        float endB = (float) Math.pow((double) (((float) (i2 & 255)) / 255.0f), 2.2d);
        // Alpha gets no power curve: both alphas are scaled to 0..1 and mixed directly.
        float alpha = TextBuilder.mapValue(((float) ((i2 >> 24) & 255)) / 255.0f, startA, fraction, startA);
        float red = TextBuilder.mapValue(endR, startR, fraction, startR);
        float green = TextBuilder.mapValue(endG, startG, fraction, startG);
        float blue = TextBuilder.mapValue(endB, startB, fraction, startB);
        // 0.4545… is 1/2.2, which undoes the earlier power. For example, 0.22 maps back to about
        // 0.502, and times 255 gives about 128.
        float pow = ((float) Math.pow((double) red, 0.45454545454545453d)) * 255.0f;
        float pow2 = ((float) Math.pow((double) green, 0.45454545454545453d)) * 255.0f;
        float pow3 = ((float) Math.pow((double) blue, 0.45454545454545453d)) * 255.0f;
        // The rounded channels are packed as alpha<<24 | red<<16 | green<<8 | blue.
        return Integer.valueOf((Math.round(alpha * 255.0f) << 24) | (Math.round(pow) << 16) | (Math.round(pow2) << 8) | Math.round(pow3));
    }
}
