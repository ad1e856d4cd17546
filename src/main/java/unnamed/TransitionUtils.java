/*
 * Starts a transition on a laid-out ViewGroup at its next pre-draw. It allows one pending start
 * per root and keeps a per-thread map from each root to its running transitions.
 * beginDelayedTransition pauses the root's running transitions, clones the chosen transition and
 * registers a PreDrawTransitionStarter. At pre-draw the starter marks the clone as running,
 * resumes the paused transitions, pairs start and end view values through ordered match passes,
 * checks earlier animators in the same window for cancelling, and hands the pairs to the
 * transition. If the root detaches first, the starter clears the pending state and resumes the
 * paused transitions instead.
 */
package unnamed;

import android.animation.Animator;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.transition.AutoTransition;
import androidx.transition.Transition;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TransitionUtils
{
    /**
     * Fallback when no transition is passed. beginDelayedTransition only ever runs a clone of it.
     */
    public static Transition defaultTransition = new AutoTransition();

    /**
     * Roots whose start is registered but hasn't run yet. A root is added in
     * beginDelayedTransition and removed at pre-draw or on detach. Unlike the map, this is one
     * process-wide list with no locking.
     */
    public static ArrayList<ViewGroup> pendingGroups;
    /**
     * For each thread, a weakly held map from scene root to its running transitions.
     */
    public static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> sceneTransitions;

    static
    {
        sceneTransitions = new ThreadLocal<>();
        pendingGroups = new ArrayList<>();
    }

    public static void beginDelayedTransition(ViewGroup sceneRoot, Transition transition)
    {
        Transition currentTransition;

        // A root with a start already pending is ignored, so when two calls come before the next
        // frame, only the first one's transition runs.
        if(pendingGroups.contains(sceneRoot))
            return;

        AtomicInteger nextId = ViewIdGenerator.nextId;
        // A root that isn't laid out gets no transition and is not added to pendingGroups.
        if(!sceneRoot.isLaidOut())
            return;

        pendingGroups.add(sceneRoot);
        // Cloning keeps the caller's transition, or the shared default, from being changed by the
        // run.
        currentTransition = (transition == null ? defaultTransition : transition).clone();
        ArrayList<Transition> runningTransitions = getRunningTransitions().getOrDefault(sceneRoot, null);

        // Running transitions on this root are paused here. They resume at pre-draw, or on detach
        // if the root leaves first.
        if(runningTransitions != null && runningTransitions.size() > 0)
        {
            for(Transition t : runningTransitions)
            {
                t.pause(sceneRoot);
            }
        }

        if(currentTransition != null)
            currentTransition.h(sceneRoot, true);

        // Fails if a scene is still set on the root
        if((Scene) sceneRoot.getTag(ResourceIds.transition_current_scene) != null)
            throw null;

        sceneRoot.setTag(ResourceIds.transition_current_scene, null);

        if(currentTransition != null)
        {
            // One object serves as both pre-draw and attach-state listener, and whichever fires
            // first removes both registrations.
            PreDrawTransitionStarter starter = new PreDrawTransitionStarter(currentTransition, sceneRoot);
            sceneRoot.addOnAttachStateChangeListener(starter);
            sceneRoot.getViewTreeObserver().addOnPreDrawListener(starter);
        }
    }

    /**
     * Returns this thread's map. If none was set or the GC cleared it, a new empty map is stored,
     * and earlier running-transition records are lost.
     */
    public static ArrayMap<ViewGroup, ArrayList<Transition>> getRunningTransitions()
    {
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> runningTransitions = sceneTransitions.get();

        if(runningTransitions != null)
        {
            ArrayMap<ViewGroup, ArrayList<Transition>> transitions = runningTransitions.get();
            if(transitions != null)
                return transitions;
        }

        ArrayMap<ViewGroup, ArrayList<Transition>> newTransitions = new ArrayMap<>();
        runningTransitions = new WeakReference<>(newTransitions);
        sceneTransitions.set(runningTransitions);
        return newTransitions;
    }

    public static class PreDrawTransitionStarter implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener
    {
        public Transition transition;
        public ViewGroup sceneRoot;

        public PreDrawTransitionStarter(Transition transition, ViewGroup sceneRoot)
        {
            this.transition = transition;
            this.sceneRoot = sceneRoot;
        }

        @Override
        public boolean onPreDraw()
        {
            // Both registrations are removed first, so this runs only once.
            sceneRoot.removeOnAttachStateChangeListener(this);
            sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);

            // If the root is no longer pending, nothing starts, and returning true lets the frame
            // draw.
            if (!pendingGroups.remove(sceneRoot))
                return true;

            ArrayMap<ViewGroup, ArrayList<Transition>> sceneMap = getRunningTransitions();

            ArrayList<Transition> runningTransitions = sceneMap.get(sceneRoot);
            ArrayList<Transition> previousTransitions = null;

            // The first transition on a root creates the list. Otherwise the existing transitions
            // are copied before the new one is added, so the resume loop below leaves the new one
            // out.
            if(runningTransitions == null)
            {
                runningTransitions = new ArrayList<>();
                sceneMap.put(sceneRoot, runningTransitions);
            }
            else if(runningTransitions.size() > 0)
            {
                previousTransitions = new ArrayList<>(runningTransitions);
            }

            runningTransitions.add(transition);
            // When the transition ends, it removes itself from the root's list in the map captured
            // here, then calls v with this listener.
            transition.a(new TransitionEndListener()
            {
                @Override
                public void onTransitionEnd(Transition transition)
                {
                    ArrayList<Transition> currentTransitions = sceneMap.get(sceneRoot);
                    currentTransitions.remove(transition);
                    transition.v(this);
                }
            });
            transition.h(sceneRoot, false);
            if(previousTransitions != null)
            {
                for (Transition previous : previousTransitions)
                {
                    previous.resume(sceneRoot);
                }
            }

            Transition x = transition;
            ViewGroup y = sceneRoot;
            // m and n are filled in step. Every add below goes to both, with null for an unmatched
            // side, so index k of m and n is always one pair.
            x.m = new ArrayList<>();
            x.n = new ArrayList<>();

            ViewCache startCache = x.i;
            ViewCache endCache = x.j;
            // Matching removes entries from these maps, so a paired view isn't offered to later
            // passes.
            SimpleArrayMap<View, TransitionValues> startValues = new ArrayMap<>(startCache.viewStates);
            SimpleArrayMap<View,TransitionValues> endValues = new ArrayMap<>(endCache.viewStates);
            int matchIndex = 0;

             while(true)
             {
                 // l gives the pass order. Values 1 to 4 pick a pass, any other value is skipped,
                 // and an earlier pass wins because its matches remove both entries.
                 int[] matchOrder = x.l;
                 if(matchIndex >= matchOrder.length)
                    break;

                 int i = x.l[matchIndex];
                 switch (i)
                 {
                     // Pass 1 pairs entries keyed by the same View object. It walks backward
                     // because removeAt shifts later entries down. The end entry is removed as
                     // soon as it is looked up; the start entry is removed only once both views
                     // pass t.
                     case 1:
                     {
                         int index = startValues.mSize;
                         for (index--; index >= 0; --index)
                         {
                             View view = startValues.keyAt(index);
                             if (view != null && x.t(view))
                             {
                                 TransitionValues endValue = endValues.remove(view);
                                 if (endValue != null && x.t(endValue.view))
                                 {
                                     TransitionValues startValue = startValues.removeAt(index);
                                     x.m.add(startValue);
                                     x.n.add(endValue);
                                 }
                             }
                         }
                     }
                     break;
                     // Pass 2 pairs views registered under the same name. Pass 3 below does the
                     // same by view id.
                     case 2:
                     {
                         SimpleArrayMap<String, View> names1 = startCache.viewsByName;
                         SimpleArrayMap<String, View> names2 = endCache.viewsByName;
                         int n1counter = names1.mSize;

                         for (int k = 0; k < n1counter; k++)
                         {
                             View v1 = names1.valueAt(k);
                             if(v1 != null && x.t(v1))
                             {
                                 View v2 = names2.get(names1.keyAt(k));

                                 if(v2 != null && x.t(v2))
                                 {
                                     TransitionValues transition1 = startValues.getOrDefault(v1, null);
                                     TransitionValues transition2 = endValues.getOrDefault(v2, null);

                                     if(transition1 != null && transition2 != null)
                                     {
                                         x.m.add(transition1);
                                         x.n.add(transition2);
                                         startValues.remove(v1);
                                         endValues.remove(v2);
                                     }
                                 }
                             }
                         }
                     }
                     break;
                     case 3:
                     {
                         SparseArray<View> ids1 = startCache.viewsById;
                         SparseArray<View> ids2 = endCache.viewsById;
                         int n1size = ids1.size();

                         for (int k = 0; k < n1size; k++)
                         {
                             View v1= ids1.valueAt(k);
                             if(v1 != null && x.t(v1))
                             {
                                 View v2 = ids2.get(ids1.keyAt(k));

                                 if(v2 != null && x.t(v2))
                                 {
                                     TransitionValues transition1 = startValues.getOrDefault(v1, null);
                                     TransitionValues transition2 = endValues.getOrDefault(v2, null);

                                     if(transition1 != null && transition2 != null)
                                     {
                                         x.m.add(transition1);
                                         x.n.add(transition2);
                                         startValues.remove(v1);
                                         endValues.remove(v2);
                                     }
                                 }
                             }
                         }
                     }
                     break;
                     // Pass 4 pairs views under the same item id.
                     case 4:
                     {
                         SparseArrayCompat<View> ids1 = startCache.viewsByItemId;
                         SparseArrayCompat<View> ids2 = endCache.viewsByItemId;
                         int n1size = ids1.size();

                         for (int k = 0; k < n1size; k++)
                         {
                             View v1= ids1.valueAt(k);
                             if(v1 != null && x.t(v1))
                             {
                                 // mKeys is read by raw index, so pending deletions are compacted
                                 // first to keep mKeys[k] aligned with valueAt(k).
                                 if(ids1.mGarbage)
                                     ids1.gc();

                                 View v2 = ids2.get(ids1.mKeys[k]);

                                 if(v2 != null && x.t(v2))
                                 {
                                     TransitionValues transition1 = startValues.getOrDefault(v1, null);
                                     TransitionValues transition2 = endValues.getOrDefault(v2, null);

                                     if(transition1 != null && transition2 != null)
                                     {
                                         x.m.add(transition1);
                                         x.n.add(transition2);
                                         startValues.remove(v1);
                                         endValues.remove(v2);
                                     }
                                 }
                             }
                         }
                     }
                     break;
                 }

                 ++matchIndex;
             }

            // Leftover start values whose view passes t pair with null, and the next loop does the
            // reverse. A view present only in the start state gives its value in m and null in n.
            for(int k = 0; k < startValues.mSize; k++)
            {
                TransitionValues unmatchedStart = startValues.valueAt(k);
                if(x.t(unmatchedStart.view))
                {
                    x.m.add(unmatchedStart);
                    x.n.add(null);
                }
            }

            for(int k = 0; k < endValues.mSize; k++)
            {
                TransitionValues unmatchedEnd = endValues.valueAt(k);
                if(x.t(unmatchedEnd.view))
                {
                    x.n.add(unmatchedEnd);
                    x.m.add(null);
                }
            }

            // The loop walks backward because an animator may be removed from this map during the
            // loop.
            SimpleArrayMap runningAnimators = Transition.p();
            int animatorCount = runningAnimators.mSize;
            PathMotionProvider pathMotionProvider = TransitionInterpolators.instance;
            WindowId windowId = new WindowId(y);

            for(int k = animatorCount - 1; k >= 0; --k) {
                Animator animator = (Animator)runningAnimators.keyAt(k);
                if(animator != null) {
                    Transition.b info = (Transition.b)runningAnimators.getOrDefault(animator, null);
                    // Only animators recorded with a view and with this root's WindowId are
                    // checked.
                    if(info != null && info.a != null && windowId.equals(info.d)) {
                        TransitionValues oldValues = info.c;
                        View view = info.a;
                        TransitionValues currentStart = x.r(view, true);
                        TransitionValues currentEnd = x.o(view, true);
                        // If neither r nor o returns values, the end value falls back to the end
                        // cache's entry for the view.
                        if(currentStart == null && currentEnd == null) {
                            currentEnd = (TransitionValues)x.j.viewStates.get(view);
                        }

                        boolean cancel = false;
                        if((currentStart != null || currentEnd != null) && info.e.s(oldValues, currentEnd)) {
                            cancel = true;
                        }

                        // Flagged animators that haven't started are dropped from the map. Started
                        // or running ones are cancelled.
                        if(cancel) {
                            if(!animator.isRunning() && !animator.isStarted()) {
                                runningAnimators.remove(animator);
                            } else {
                                animator.cancel();
                            }
                        }
                    }
                }
            }

            x.l(y, x.i, x.j, x.m, x.n);
            x.x();

            return true;
        }

        @Override
        public void onViewAttachedToWindow(View view)
        {

        }

        /**
         * On detach before pre-draw, the listeners are removed, the root leaves pendingGroups, the
         * transitions paused at begin are resumed, and i(true) is called on the transition that
         * never started.
         */
        @Override
        public void onViewDetachedFromWindow(View view)
        {
            sceneRoot.removeOnAttachStateChangeListener(this);
            sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
            pendingGroups.remove(sceneRoot);
            ArrayList<Transition> runningTransitions = getRunningTransitions().get(sceneRoot);

            if (runningTransitions != null && runningTransitions.size() > 0)
            {
               for(Transition t : runningTransitions)
               {
                   t.resume(sceneRoot);
               }
            }

            transition.i(true);
        }
    }
}
