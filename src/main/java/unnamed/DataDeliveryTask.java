/*
 * Runnable that passes one LBData record to a BleServer's data listener. The listener is read when
 * the task runs, so a null listener drops the record.
 */
package unnamed;

import pl.draterel.store_logger.model.LBData;

public final class DataDeliveryTask implements Runnable
{
	public final BleServer bleServer;
	public final LBData data;

	public DataDeliveryTask(BleServer server, LBData data)
	{
		bleServer = server;
		this.data = data;
	}

	@Override
	public final void run()
	{
		UdpServer.DataListener listener = bleServer.dataListener;
		if (listener != null)
		{
			listener.onDataReceive(data);
		}
	}
}
