package com.talviria.thread;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One worker thread that runs the queued handlers in the order they were added. addHandler returns
 * at once.
 */
public class HttpThread extends Thread {
    private static final String TAG = "HttpThread";
    private static HttpThread m_Inst = null;

    private final LinkedBlockingQueue<Handler> m_Queue = new LinkedBlockingQueue<Handler>();

    public static synchronized HttpThread getInstance() {
        if (m_Inst == null) {
            m_Inst = new HttpThread();
            m_Inst.setDaemon(true);
            m_Inst.start();
        }
        return m_Inst;
    }

    private HttpThread() {
        super("WarriorHttpThread");
    }

    public void addHandler(Handler handler) {
        m_Queue.add(handler);
    }

    @Override
    public void run() {
        while (true) {
            Handler handler;
            try {
                handler = m_Queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // One failing handler must not stop the ones queued behind it.
            try {
                handler.action();
            } catch (RuntimeException e) {
                Log.e(TAG, "handler failed", e);
            }
        }
    }
}
