/*
 * Click handler that shows in the host calendar the month the adapter gives for an index one below
 * the value n1 returns.
 */
package unnamed;

import android.view.View;

public class LastPageClickListener implements View.OnClickListener
{
    public final MonthCalendar host;
    public final MonthPagesAdapter adapter;

    public LastPageClickListener(MonthCalendar host, MonthPagesAdapter adapter)
    {
        this.host = host;
        this.adapter = adapter;
    }

    @Override public void onClick(View v)
    {
        // When n1 returns 0 this is -1 and the click is ignored.
        int count = host.layoutManager().n1() - 1;
        if(count >= 0)
        {
            host.showMonth(adapter.monthAt(count));
        }
    }
}
