import java.util.Vector;

public final class WorkerPool implements Runnable {

    private static int instanceCount;

    public final int id;
    private int taskSeq;
    private int maxThreads;

    public boolean running;
    private volatile Vector pending;

    private Vector finished;

    private volatile Vector threads;

    public volatile String name;

    private volatile Vector handlers;

    public volatile byte[] payload;

    private volatile int priority;

    public WorkerPool() {
        taskSeq = 0;
        maxThreads = 1;
        running = true;
        pending = new Vector();
        finished = new Vector();
        threads = new Vector();
        handlers = new Vector();
        priority = 10;
        CookieManager.load();
        id = ++instanceCount;
    }

    public final String toString() {
        return Integer.toString(id);
    }

    public final synchronized void cancelAll() {
        for (int i = 0; i < pending.size(); i++) {
            ((HttpTransaction) pending.elementAt(i)).cancel();
        }

        pending.removeAllElements();
        synchronized (finished) {
            for (int i = 0; i < finished.size(); i++) {
                ((HttpTransaction) finished.elementAt(i)).cancel();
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
        HttpTransaction httptransaction = new HttpTransaction(this, name,
                handlers, payload, observer, taskSeq, priority);
        pending.addElement(httptransaction);
        if (threads.size() < maxThreads) {
            Thread thread = new Thread(this);
            threads.addElement(thread);
            thread.start();
        }
        payload = null;
        return httptransaction;
    }

    private synchronized HttpTransaction takeNext() {
        if (!pending.isEmpty()) {
            HttpTransaction httptransaction = (HttpTransaction) pending.firstElement();
            pending.removeElementAt(0);
            finished.addElement(httptransaction);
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
            finished.removeElement(httptransaction);
        }
    }
}
