/*
 * Animator listener for a ChangeTransform animation on one view. Cancel sets a flag that end
 * checks. Unless canceled, end either stores a copy of the final matrix in the view's
 * transition_transform tag or clears that tag and parent_matrix. It then always clears the
 * animation matrix and calls restore. Pause saves state's current matrix into the tag, and resume
 * passes the view to ChangeTransform.H.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Matrix;
import android.view.View;

import androidx.transition.ChangeTransform;

public class TransformAnimatorListener extends AnimatorListenerAdapter {
    public final boolean transformEnabled;

    public final Matrix matrix;

    public final View view;

    public final ChangeTransform.e restorer;

    public final ChangeTransform.d state;

    public boolean canceled;
    /**
     * One object reused for pause and end, so the tag holds this same instance and each set
     * overwrites it.
     */
    public Matrix animMatrix = new Matrix();

    public final ChangeTransform transform;


    public TransformAnimatorListener(ChangeTransform transform1, boolean transformEnabled, Matrix matrix,
                              View view, ChangeTransform.e restorer, ChangeTransform.d state) {
        transform = transform1;
        this.transformEnabled = transformEnabled;
        this.matrix = matrix;
        this.view = view;
        this.restorer = restorer;
        this.state = state;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Animator calls end after cancel, so this flag makes end skip the final-state branch.
        canceled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!canceled) {
            // The final matrix is kept only when transformEnabled and transform.A are both true.
            if (transformEnabled && transform.A) {
                animMatrix.set(matrix);
                view.setTag(ResourceIds.transition_transform, animMatrix);
                restorer.restore(view);
            } else {
                view.setTag(ResourceIds.transition_transform, null);
                view.setTag(ResourceIds.parent_matrix, null);
            }
        }
        // Runs on every path, including after cancel; on the kept-matrix path restore is therefore
        // called twice.
        ViewMatrixUtils.IMPL.setAnimationMatrix(view,null);
        restorer.restore(view);
    }

    @Override
    public void onAnimationPause(Animator animation) {
        Matrix currentMatrix = state.a;
        animMatrix.set(currentMatrix);
        view.setTag(ResourceIds.transition_transform, animMatrix);
        restorer.restore(view);
    }

    @Override
    public void onAnimationResume(Animator animation) {
        ChangeTransform.H(view);
    }

}
