/*
 * Base for remote calls tagged with an integer id: subclasses supply execution, failure, exception
 * and completion handling, and a shared helper turns a RemoteException into a Status.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public abstract class RemoteCallHandler {
    public final int id;

    public RemoteCallHandler(int featureId) {
        this.id = featureId;
    }

    public abstract void onFailure(Status status);

    public abstract void doExecute(ApiManager.ClientConnection<?> apiClient) throws DeadObjectException;

    public abstract void setCompletion(ResultTracker completion, boolean completed);

    public abstract void onException(Exception exception);

    public static Status toStatus(RemoteException remoteException) {
        String name = remoteException.getClass().getSimpleName();
        String trim = remoteException.getLocalizedMessage();
        // A DeadObjectException with message "gone" becomes Status 19 with text
        // "DeadObjectException: gone"; a null message prints as "null".
        return new Status(19, name + ": " + trim);
    }
}
