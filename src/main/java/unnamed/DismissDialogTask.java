package unnamed;

import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.activities.MainActivity$Receiver;

public final class DismissDialogTask implements Runnable {
  public final MainActivity$Receiver listener;

  public final void run() {
    // Any exception from dismissing, including a null dialog, is caught and ignored.
    try {

      MainActivity$Receiver receiver = this.listener;
      MainActivity mainActivity = receiver.this$0;

      mainActivity.dialog.dismiss();
    }
    catch (Exception ignored) {

    }
  }

  public DismissDialogTask(MainActivity$Receiver receiver) {
    this.listener = receiver;
  }
}
