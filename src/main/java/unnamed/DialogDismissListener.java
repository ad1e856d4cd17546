package unnamed;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener
{
	/**
	 * The handler holds no state, so one shared instance serves every dialog.
	 */
	public static final DialogDismissListener instance = new DialogDismissListener();

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Nothing to do; the dialog closes on its own
	}
}
