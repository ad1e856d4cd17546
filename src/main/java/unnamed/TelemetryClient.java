/*
 * Sends telemetry data through the "ClientTelemetry.API" client. sendTelemetry builds a request
 * that needs the TELEMETRY feature and runs a RemoteCallbackAdapter for the data. It registers a
 * TaskSource with the manager and posts a PendingCall to the manager's handler. It returns the
 * TaskSource's task to the caller straight away.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.zaaa;

/** Client for the internal {@code ClientTelemetry.API}. */
public final class TelemetryClient extends ClientApi<DatabaseKeys.KeyMarker.TelemetryOptions> implements TelemetryInterface {

    /**
     * The key and builder are static so every client shares one API descriptor.
     */
    public static final DatabaseKeys.ClientKey<RemoteService> CLIENT_KEY = new DatabaseKeys.ClientKey<>();
    public static final DatabaseKeys.Builder<RemoteService, DatabaseKeys.KeyMarker.TelemetryOptions> CLIENT_BUILDER = new TelemetryBuilder();

    public static final DatabaseKeys<DatabaseKeys.KeyMarker.TelemetryOptions> API = new DatabaseKeys<>(
            "ClientTelemetry.API",
            CLIENT_BUILDER,
            CLIENT_KEY);

    public TelemetryClient(Context context) {
        super(context, API, DatabaseKeys.KeyMarker.DEFAULT, ClientApi.Settings.DEFAULT);
    }

    public final ResultTask<Void> sendTelemetry(final zaaa telemetryData) {
        Request.Builder taskApiCallBuilder = new Request.Builder<>(null);
        taskApiCallBuilder.features = new Feature[] { ApiFeatures.TELEMETRY };

        taskApiCallBuilder.optional = false;
        // The executor holds the telemetry data and is what the request runs once it is sent.
        taskApiCallBuilder.executor = new RemoteCallbackAdapter(telemetryData);

        // The condition is the constant true, so this check always passes.
        ParcelReader.checkArgument(true, "execute parameter required");
        Request request = new TaskRequest(taskApiCallBuilder, taskApiCallBuilder.features, taskApiCallBuilder.optional, 0);
        TaskSource taskSource = new TaskSource<>();
        StatusOwner manager = this.manager;
        ApiKey apiKey = this.apiKey;
        // The task source is registered under the request key before the call is posted, so the
        // manager already knows it when the message is handled.
        manager.registerCall(taskSource, request.requestKey, this);
        PendingCall pendingCall = new PendingCall<>(2, request, taskSource, apiKey);
        Handler handler = manager.handler;
        // The message carries the manager's current callCounter value along with the pending call
        // and this client.
        handler.sendMessage(handler.obtainMessage(4, new CallMessage(pendingCall, manager.callCounter.get(), this)));
        return taskSource.task;
    }
}
