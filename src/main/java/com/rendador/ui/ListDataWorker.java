package com.rendador.ui;

import android.os.Handler;
import android.os.Message;

import com.rendador.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Background thread that fetches data for list rows. A request names a row position, a job and
 * its data; it goes to every queue, and each queue runs it when its owner still wants it and
 * sends the result to its handler as a message with arg1 the position, arg2 the queue id and obj
 * the job's result. The newest request runs first, since it is most likely on screen, and a new
 * request for a position replaces the one pending for it.
 */
public class ListDataWorker extends Thread {

    private static final Logger log = Logger.getRootLogger();

    /**
     * Work done for one row off the UI thread.
     */
    public interface ListDataJob {
        Object run(int pos, Object data);
    }

    /**
     * The owner of a queue decides whether a request is still worth running.
     */
    public interface ListDataOwner {
        boolean isValidRequest(int pos, Object data);
    }

    private static class Request {
        final int pos;
        final ListDataJob job;
        final Object data;

        Request(int pos, ListDataJob job, Object data) {
            this.pos = pos;
            this.job = job;
            this.data = data;
        }
    }

    private static class Queue {
        final Handler handler;
        final int id;
        final int what;
        final int maxPending;
        final ListDataOwner owner;
        final LinkedList<Request> pending = new LinkedList<Request>();

        Queue(Handler handler, int id, int what, int maxPending, ListDataOwner owner) {
            this.handler = handler;
            this.id = id;
            this.what = what;
            this.maxPending = maxPending;
            this.owner = owner;
        }
    }

    private final ArrayList<Queue> queues = new ArrayList<Queue>();
    private volatile boolean quit;

    public ListDataWorker() {
        super("ListDataWorker");
        setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Adds a queue. Its results go to handler with the given what; maxPending caps the requests
     * waiting in it (the oldest are dropped), 0 for no cap.
     */
    public void addQueue(Handler handler, int id, int what, int maxPending, ListDataOwner owner) {
        synchronized (queues) {
            queues.add(new Queue(handler, id, what, maxPending, owner));
        }
    }

    public void request(int pos, ListDataJob job, Object data) {
        synchronized (queues) {
            for (Queue queue : queues) {
                LinkedList<Request> pending = queue.pending;
                for (int i = pending.size() - 1; i >= 0; i--) {
                    if (pending.get(i).pos == pos) {
                        pending.remove(i);
                    }
                }
                pending.addLast(new Request(pos, job, data));
                if (queue.maxPending > 0 && pending.size() > queue.maxPending) {
                    pending.removeFirst();
                }
            }
            queues.notify();
        }
    }

    /**
     * Stops the thread; pending requests are dropped and no more results are sent.
     */
    public void quit() {
        quit = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!quit) {
            Queue queue = null;
            Request request = null;
            synchronized (queues) {
                for (Queue q : queues) {
                    if (!q.pending.isEmpty()) {
                        queue = q;
                        request = q.pending.removeLast();
                        break;
                    }
                }
                if (request == null) {
                    try {
                        queues.wait();
                    } catch (InterruptedException e) {
                        // quit() interrupts; the loop checks the flag
                    }
                    continue;
                }
            }
            try {
                if (queue.owner == null || queue.owner.isValidRequest(request.pos, request.data)) {
                    Object result = request.job.run(request.pos, request.data);
                    if (!quit) {
                        Message msg = Message.obtain(queue.handler, queue.what, request.pos,
                                queue.id, result);
                        msg.sendToTarget();
                    }
                }
            } catch (Exception e) {
                log.error("ListDataWorker.run: position " + request.pos, e);
            }
        }
    }
}
