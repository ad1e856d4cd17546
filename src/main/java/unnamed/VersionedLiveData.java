package unnamed;

import androidx.lifecycle.LiveData;

public class VersionedLiveData<T> extends LiveData<T>
{
  public void assignValue(T t) {
    assertMainThread("setValue");
    // Bumping the version makes observers treat this value as new.
    mVersion++;
    mData = t;
    dispatchingValue(null);
  }
}
