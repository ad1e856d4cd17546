/*
 * When run, dismisses the dialog of the receiver's activity and swallows any exception, including
 * one from a null reference.
 */
package unnamed;

import pl.draterel.store_logger.activities.MainActivity;

public final class DismissDialogTask implements Runnable {
  public final MainActivity.Receiver receiver;

  public final void run() {
    try {
      receiver.activity.dialog.dismiss();
    }
    catch (Exception ignored) {

    }
  }

  public DismissDialogTask(MainActivity.Receiver receiver) {
    this.receiver = receiver;
  }
}
