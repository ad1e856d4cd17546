/*
 * Type evaluator that interpolates linearly between two Float values and forces any result below
 * 0.1 to zero.
 */
package unnamed;

import android.animation.FloatEvaluator;
import android.animation.TypeEvaluator;

public class ClampedFloatEvaluator implements TypeEvaluator {

    public FloatEvaluator floatEvaluator;

    public ClampedFloatEvaluator(EvaluatorOwner owner) {
        this.floatEvaluator = new FloatEvaluator();
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values must be Floats; anything else fails here with ClassCastException.
        Float startFloat = (Float) startValue;
        Float endFloat = (Float) endValue;
        float result = floatEvaluator.evaluate(fraction, startFloat, endFloat);
        // Values below 0.1 snap to zero.
        if (result < 0.1f) {
            // For example, fraction 0.05 from 0 to 1 gives 0.05 and returns 0, while 0.25 returns
            // 0.25; negative results also become 0.
            result = 0f;
        }
        return result;
    }
}
