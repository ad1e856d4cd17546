/*
 * Draws another view in its place through a hardware layer while the real view stays INVISIBLE, so
 * the content can be shown outside its own parent. When attached, the ghost registers itself in
 * the ghosted view's tag, hides that view and adds a pre-draw listener. When detached, it undoes
 * all three. onDraw briefly makes the ghosted view visible to invalidate it, then draws it as a
 * child. setReferences hands over a parent and placeholder whose view transition is ended on the
 * first pre-draw.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * A "ghost" view that renders the given view even if its
 * visibility is set to {@code View.INVISIBLE}.
 */
@SuppressLint("ViewConstructor")
public class GhostView extends ViewGroup implements ReferenceHolder {

    public static final int NO_TAG = 0;

    /**
     * The real view being rendered; it holds this ghost in its ghost_view tag only while the ghost
     * is attached.
     */
    public final View ghostedView;
    /**
     * Set by setReferences and cleared after the first pre-draw ends the placeholder's view
     * transition.
     */
    public ViewGroup originalParent;
    public View placeholder;
    public int count;

    public GhostView(View view) {
        super(view.getContext());
        ghostedView = view;
        setWillNotDraw(false);
        // Drawing into a hardware layer lets the ghosted view's content be redrawn without a
        // software copy.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    public void setReferences(ViewGroup originalParent, View placeholder) {
        this.originalParent  = originalParent;
        this.placeholder = placeholder;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // getGhost reads this tag, so setVisibility only mirrors visibility while this ghost is
        // the registered one.
        ghostedView.setTag(ResourceIds.ghost_view, this);
        ghostedView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        // The real view is hidden so the content appears only once, through this ghost.
        TransitionInterpolators.IMPL.setViewVisibility(ghostedView, View.INVISIBLE);
        // Invalidating the parent makes the now-hidden view disappear from its old spot on the
        // next frame.
        if (ghostedView.getParent() != null) {
            ((View) ghostedView.getParent()).invalidate();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        ghostedView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        TransitionInterpolators.IMPL.setViewVisibility(ghostedView, View.VISIBLE);
        // The tag is cleared after visibility is restored, so getGhost returns null once the ghost
        // is gone.
        ghostedView.setTag(ResourceIds.ghost_view, null);
        if (ghostedView.getParent() != null) {
            ((View) ghostedView.getParent()).invalidate();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Children are never laid out here; the ghosted view keeps the bounds given by its own parent.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The ParcelReader.setCanvasZ(canvas, true) and (canvas, false) calls bracket all drawing
        // in this method.
        ParcelReader.setCanvasZ(canvas, true);
        canvas.setMatrix(matrix);
        // The view is made visible just for its invalidate call, because an invisible view's
        // invalidation is skipped; it is hidden again before drawChild.
        TransitionInterpolators.IMPL.setViewVisibility(ghostedView, View.VISIBLE);
        ghostedView.invalidate();
        TransitionInterpolators.IMPL.setViewVisibility(ghostedView, View.INVISIBLE);
        drawChild(canvas, ghostedView, getDrawingTime());
        ParcelReader.setCanvasZ(canvas, false);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Mirroring applies only to the registered ghost, so a stale ghost cannot change the
        // view's visibility.
        if (getGhost(ghostedView) == this) {
            // The two visibilities are inverse: a VISIBLE ghost keeps the real view INVISIBLE, and
            // any other ghost state shows the real view again.
            TransitionInterpolators.IMPL.setViewVisibility(ghostedView, visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public static GhostView getGhost(View view) {
        return (GhostView) view.getTag(ResourceIds.ghost_view);
    }

    /**
     * Keeps sampleGhostedView's left and top and gives it the size of view; for left 10, top 20
     * and a 100x50 view, the bounds become (10, 20, 110, 70).
     */
    public static void setGhostBounds(View view, View sampleGhostedView) {
        int left = sampleGhostedView.getLeft();
        int top = sampleGhostedView.getTop();
        TransitionInterpolators.setLayoutBounds(sampleGhostedView, left, top, view.getWidth() + sampleGhostedView.getLeft(),
                view.getHeight() + sampleGhostedView.getTop());
    }
    /**
     * Runs before every frame of the ghosted view's tree, so the ghost redraws whenever the real
     * view would.
     */
    public final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
            ViewIdGenerator.postInvalidateOnAnimation(GhostView.this);
            // The placeholder's transition ends only once, because both references are cleared
            // right after.
            if (originalParent != null && placeholder != null) {
                originalParent.endViewTransition(placeholder);
                ViewIdGenerator.postInvalidateOnAnimation(originalParent);
                originalParent = null;
                placeholder = null;
            }
            return true;
        }

    };
    public Matrix matrix;

}
