/*
 * Keeps HTTP requests in arrival order and hands them one at a time to a single worker thread.
 * enqueue and resume start that thread when it is needed.
 */
import java.util.Vector;

/**
 * Runs HttpRequests one after another on a worker thread, which ends when the queue is empty
 * or paused.
 */
public final class HttpQueue implements Runnable {
    private GameContext context;
    private Vector queue = new Vector();
    private boolean paused;
    private Thread worker;

    public HttpQueue(GameContext context) {
        this.context = context;
    }

    public final synchronized void enqueue(HttpRequest request) {
        queue.addElement(request);
        start();
    }

    public final synchronized void pause() {
        paused = true;
    }

    public final synchronized void resume() {
        paused = false;
        start();
    }

    public final synchronized void reset() {
        queue.removeAllElements();
    }

    private void start() {
        // A null worker means no thread is running. This test keeps at most one worker alive, so
        // requests never run side by side.
        if (worker == null && !paused && !queue.isEmpty()) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void run() {
        while (true) {
            HttpRequest request;
            synchronized (this) {
                if (paused || queue.isEmpty()) {
                    // The worker is cleared while the lock is still held, so an enqueue that comes
                    // right after this sees null and starts a fresh thread.
                    worker = null;
                    return;
                }
                request = (HttpRequest) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // The request runs outside the lock, so enqueue, pause and reset never wait for
            // network I/O.
            request.run();
        }
    }
}
