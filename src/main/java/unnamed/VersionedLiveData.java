package unnamed;

import androidx.lifecycle.LiveData;

public class VersionedLiveData<T> extends LiveData<T>
{
  public void assignValue(T t) {
    // setValue checks for the main thread and bumps the version, which makes observers treat
    // this value as new, before it dispatches.
    setValue(t);
  }
}
