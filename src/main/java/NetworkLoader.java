/**
 * Runs one download at a time through a WorkerPool and keeps the result: complete turns true when
 * the download ends, and in mode 0 the first 1024 bytes become text.
 */
public final class NetworkLoader {
    public BaseScreen app;
    public String text;
    public boolean complete;
    private int mode;
    public WorkerPool session;

    public NetworkLoader(BaseScreen app) {
        mode = 0;
        complete = false;
        text = "";
        session = new WorkerPool();
        this.app = app;
    }

    private void cancelSession() {
        session.cancelAll();
    }

    public final void startTransfer(String url, byte[] body, int mode) {
        this.mode = mode;
        // Earlier transactions are cancelled first, so only the newest result reaches
        // onTransferComplete.
        session.cancelAll();
        session.url = url;
        session.payload = body;
        reset();
        session.submit(new ResultDispatcher(this));
    }

    private void reset() {
        complete = false;
        text = "";
    }

    public final void onTransferComplete(int responseCode, byte[] body) {
        System.out.println("NETWORK-TRANSFER-COMPLETE()");
        complete = true;
        if (body != null) {
            int len = Math.min(1024, body.length);
            switch (mode) {
                case 0:
                    // The bytes are decoded with the platform default encoding; other modes leave
                    // text empty.
                    text = new String(body, 0, len);
                    break;
            }
        }
        cancelSession();
    }
}
