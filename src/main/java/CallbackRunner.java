public final class CallbackRunner implements Runnable {
    public final HttpTransaction owner;

    public CallbackRunner(HttpTransaction owner) {
        this.owner = owner;
    }

    public final void run() {
        if (HttpTransaction.getCallback(owner) != null) {
            HttpTransaction.getCallback(owner).dispatch(owner);
        }
    }
}
