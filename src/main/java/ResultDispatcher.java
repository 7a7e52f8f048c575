/**
 * Passes a finished transaction's response code and body, which is null after a failure, to its
 * NetworkLoader.
 */
public final class ResultDispatcher {
    public final NetworkLoader target;

    public ResultDispatcher(NetworkLoader target) {
        this.target = target;
    }

    public final void dispatch(HttpTransaction transaction) {
        target.onTransferComplete(transaction.responseCode, transaction.responseBody);
    }
}
