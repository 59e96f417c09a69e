package com.garvilia.jb4_mobile;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued tasks one after another on a background thread.
 * Think of it like an Asynctask, but can have many stacked requests.
 *
 */

public class TaskQueueThread extends Thread {

    /**
     * Lazy singleton. The constructor starts the thread, so the first getInstance call starts the
     * worker.
     */
    private static TaskQueueThread instance;
    public static TaskQueueThread getInstance() {
        if (instance == null) {
            instance = new TaskQueueThread();
        }
        return instance;
    }

    protected volatile boolean running = true;
    protected BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Parallel to taskQueue. enqueue adds to both under the lock, so the nth tag always belongs to
     * the nth task.
     */
    protected BlockingQueue<String> tagQueue = new LinkedBlockingQueue<>();

    public  TaskQueueThread() {
        this.setPriority(MAX_PRIORITY);
        this.start();
    }

    /**
     * Adds a runnable onto the end of the queue of things to run
     * @param r The code to run.
     * @param tag Label logged when the task runs in dev mode.
     */
    synchronized void enqueue(Runnable r, String tag) {
        tagQueue.add(tag);
        taskQueue.add(r);
    }

    /**
     * Ends the run loop.
     */
    synchronized void stopRunning() {
        running = false;
    }

    @Override
    public void run() {

        while (running) {
            try {
                // Polls the size and sleeps about 2 ms rather than blocking in take, so the loop
                // keeps rechecking running. stopRunning takes effect once the current task
                // returns.
                if (taskQueue.size() > 0) {
                    Runnable r = taskQueue.take();
                    String tag = tagQueue.take();
                    if (DWMainActivity.instance.devMode) {
                        if (tag != null && tag instanceof String) {
                            Log.d("JB4_BLOCK", tag);
                        } else {
                            Log.d("JB4_BLOCK", "unknown queue");

                        }
                    }
                    // Tasks run one at a time on this thread, in enqueue order. A runtime
                    // exception from a task is caught below, and the next task still runs.
                    r.run();
                } else {
                    try {
                        sleep(2);} catch (Exception e) { e.printStackTrace(); }
                }
            } catch (InterruptedException | RuntimeException e) {
                e.printStackTrace();
            }
        }

    }
}
