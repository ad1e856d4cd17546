/*
 * Click listener that asks its ReportActivity to search for printers.
 */
package unnamed;

import android.view.View;

import pl.draterel.store_logger.activities.ReportActivity;

public final class PrintClickListener implements View.OnClickListener
{
	public final ReportActivity activity;

	public PrintClickListener(ReportActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		activity.searchPrinters();
	}
}
