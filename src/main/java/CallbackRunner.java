/**
 * Runs a transaction's result dispatcher for it, and does nothing when getCallback returns null
 * because the transaction was cancelled.
 */
public final class CallbackRunner implements Runnable {
    public final HttpTransaction owner;

    public CallbackRunner(HttpTransaction owner) {
        this.owner = owner;
    }

    public final void run() {
        ResultDispatcher callback = HttpTransaction.getCallback(owner);
        if (callback != null) {
            callback.dispatch(owner);
        }
    }
}
