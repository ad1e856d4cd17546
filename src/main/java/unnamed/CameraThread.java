/*
 * Lazily starts a background HandlerThread and posts Runnables to its Handler, all under lock;
 * openCount must already be positive when the first post arrives, or ensureHandler throws.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

public class CameraThread {

  public Handler handler;
  public HandlerThread thread;

  public int openCount = 0;
  public final Object lock;
  public static CameraThread instance = null;

  public CameraThread() {
    this.lock = new Object();
  }

  public final void ensureHandler() {
    synchronized (this.lock) {
      if (this.handler == null) {
        if (this.openCount <= 0) {
          throw new IllegalStateException("CameraThread is not open");
        }

        (this.thread = new HandlerThread("CameraThread")).start();
        // getLooper waits until the started thread has prepared its looper, so start must come
        // before it.
        this.handler = new Handler(this.thread.getLooper());
      }
    }
  }

  public void post(Runnable runnable) {
    synchronized (this.lock) {
      this.ensureHandler();
      this.handler.post(runnable);
    }
  }

}
