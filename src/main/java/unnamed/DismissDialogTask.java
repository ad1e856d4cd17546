package unnamed;

import pl.draterel.store_logger.activities.MainActivity;

public final class DismissDialogTask implements Runnable {
  public final MainActivity.Receiver listener;

  public final void run() {
    // Any exception from dismissing, including a null dialog, is caught and ignored.
    try {

      MainActivity.Receiver receiver = this.listener;
      MainActivity mainActivity = receiver.activity;

      mainActivity.dialog.dismiss();
    }
    catch (Exception ignored) {

    }
  }

  public DismissDialogTask(MainActivity.Receiver receiver) {
    this.listener = receiver;
  }
}
