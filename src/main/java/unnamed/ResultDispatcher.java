/*
 * Runnable that delivers one stored result code to a StatusOwner.ResultListener when it runs.
 */
package unnamed;

public final class ResultDispatcher implements Runnable {
    public final StatusOwner.ResultListener callback;
    public final int resultCode;

    public ResultDispatcher(StatusOwner.ResultListener callback, int resultCode) {
        this.callback = callback;
        this.resultCode = resultCode;
    }

    @Override
    public final void run() {
        callback.onResult(resultCode);
    }

}
