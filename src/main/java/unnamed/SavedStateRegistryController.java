/*
 * Ties a SavedStateRegistry to its owner's lifecycle: performRestore must run once while the owner
 * is still INITIALIZED, adding a Recreator and the registry's observer and loading earlier state;
 * performSave then writes leftover restored state plus each registered provider's fresh state
 * under one key.
 */
package unnamed;

import android.os.Bundle;

import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry$1;

import java.util.Map;

public final class SavedStateRegistryController
{
  public final SavedStateOwner mOwner;
  public final SavedStateRegistry mRegistry;

  public SavedStateRegistryController(SavedStateOwner savedStateOwner) {
    this.mOwner = savedStateOwner;
    this.mRegistry = new SavedStateRegistry();
  }

  public void performRestore(Bundle bundle) {
    final Lifecycle lifecycle = this.mOwner.getLifecycle();

    // The cast reads the state directly; an owner whose lifecycle is another type fails with
    // ClassCastException.
    if (((LifecycleRegistry)lifecycle).mState != Lifecycle.State.INITIALIZED) {
      throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
    }

    lifecycle.addObserver(new Recreator(this.mOwner));
    SavedStateRegistry savedStateRegistry = this.mRegistry;

    if (savedStateRegistry.mRestored) {
      throw new IllegalStateException("SavedStateRegistry was already restored.");
    }

    if (bundle != null) {
      // Only the registry's own sub-bundle is kept; a null bundle leaves mRestoredState unset.
      savedStateRegistry.mRestoredState = bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
    }

    lifecycle.addObserver(new SavedStateRegistry$1(savedStateRegistry));
    // Set last, so a repeated call fails at the mRestored check above.
    savedStateRegistry.mRestored = true;
  }

  public void performSave(Bundle bundle) {
    SavedStateRegistry savedStateRegistry = this.mRegistry;
    Bundle result_bundle = new Bundle();

    Bundle bundle2 = savedStateRegistry.mRestoredState;
    if (bundle2 != null) {
      // Restored entries are copied first, so provider output under the same key overwrites them
      // while other restored entries survive.
      result_bundle.putAll(bundle2);
    }

    SafeIterableMap.IteratorWithAdditions iterator = savedStateRegistry.mComponents.iteratorWithAdditions();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      result_bundle.putBundle((String)entry.getKey(), ((SavedStateRegistry.SavedStateProvider)entry.getValue()).saveState());
    }

    bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", result_bundle);
  }
}
