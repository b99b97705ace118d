package com.talviria.thread;

/**
 * One unit of work queued on HttpThread; action runs on the worker thread.
 */
public abstract class Handler {
    public abstract void action();
}
