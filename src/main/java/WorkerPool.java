/*
 * Runs HTTP transactions in submission order on at most maxThreads worker threads, one here.
 * Callers set url, headers and payload, then submit, which passes them to a new HttpTransaction,
 * queues it and starts a worker if fewer than the limit run. Each worker moves transactions from
 * pending to active and runs them until pending is empty, then leaves. Instances get sequential
 * ids from a static counter.
 */
import java.util.Vector;

public final class WorkerPool implements Runnable {

    private static int instanceCount;

    public final int id;
    private int taskSeq;
    private int maxThreads;

    public boolean cookiesEnabled;
    private volatile Vector pending;

    private Vector active;

    private volatile Vector threads;

    public volatile String url;

    private volatile Vector headers;

    public volatile byte[] payload;

    private volatile int maxRedirects;

    public WorkerPool() {
        taskSeq = 0;
        maxThreads = 1;
        cookiesEnabled = true;
        pending = new Vector();
        active = new Vector();
        threads = new Vector();
        headers = new Vector();
        maxRedirects = 10;
        // Cookies are loaded again with every new pool.
        CookieManager.load();
        id = ++instanceCount;
    }

    public final String toString() {
        return Integer.toString(id);
    }

    /**
     * Cancels queued and running transactions and interrupts the workers; a running transaction
     * leaves active when its worker's run call returns.
     */
    public final synchronized void cancelAll() {
        for (int i = 0; i < pending.size(); i++) {
            ((HttpTransaction) pending.elementAt(i)).cancel();
        }

        pending.removeAllElements();
        synchronized (active) {
            for (int i = 0; i < active.size(); i++) {
                ((HttpTransaction) active.elementAt(i)).cancel();
            }
        }

        for (int i = 0; i < threads.size(); i++) {
            ((Thread) threads.elementAt(i)).interrupt();
        }

        threads.removeAllElements();
    }

    public final synchronized HttpTransaction submit(ResultDispatcher
            observer) {
        taskSeq++;
        HttpTransaction httptransaction = new HttpTransaction(this, url,
                headers, payload, observer, taskSeq, maxRedirects);
        pending.addElement(httptransaction);
        if (threads.size() < maxThreads) {
            Thread thread = new Thread(this);
            threads.addElement(thread);
            thread.start();
        }
        // payload is cleared so the next submit sends none unless it is set again.
        payload = null;
        return httptransaction;
    }

    private synchronized HttpTransaction takeNext() {
        if (!pending.isEmpty()) {
            HttpTransaction httptransaction = (HttpTransaction) pending.firstElement();
            pending.removeElementAt(0);
            active.addElement(httptransaction);
            return httptransaction;
        } else {
            // Leaves the pool under submit's lock, so a task submitted now starts a new worker
            threads.removeElement(Thread.currentThread());
            return null;
        }
    }

    public final void run() {
        for (HttpTransaction httptransaction; (httptransaction = takeNext()) != null;) {
            httptransaction.run();
            // Removed only after run returns, so cancelAll can still reach it while it runs.
            active.removeElement(httptransaction);
        }
    }
}
