/*
 * Runs submitted Runnables on a fixed set of background threads that share one first-in, first-out
 * task list, and reports shutdown through an Android Handler. Callers obtain the single instance,
 * queue work with addTask, and later call destroy. destroy waits for the list to drain, stops each
 * worker, and posts the given message code to the handler. Workers wait on the list's monitor,
 * remove the head task, and run it outside the lock.
 */
package com.bellatro.meets.uitls;

import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

/**
* Title: AnimationThreadPool
* Description: 自制简易多线程
*/
public class AnimationThreadPool {

    private static AnimationThreadPool instance;
    private static int worker_num = 5;
    private static Handler handler;
    private WorkThread[] workThreads;
    private List<Runnable> taskQueue = new LinkedList<Runnable>();
    public boolean[] control_tag = null;

    private AnimationThreadPool(int worker_num,Handler mhandler) {
        handler = mhandler;
        control_tag = new boolean[worker_num];
        this.worker_num = worker_num;
        workThreads = new WorkThread[worker_num];
        for (int i = 0; i < worker_num; i++) {
            control_tag[i] = true;
            workThreads[i] = new WorkThread();
            workThreads[i].start();
        }
    }

    /**
     * Only the first call's arguments take effect; later calls return the existing instance until
     * destroy sets it back to null.
     */
    public static AnimationThreadPool getAnimationThreadPool(int workerNum,Handler mhandler) {
        if (instance == null) {
            instance = new AnimationThreadPool(workerNum,mhandler);
        }
        return instance;
    }

    public void addTask(Runnable task) {
        synchronized (taskQueue) {
            taskQueue.add(task);
            taskQueue.notifyAll();
        }
    }

    public void destroy(int msg_code) {

        // Blocks the calling thread, checking every 100 ms, until workers have removed every
        // queued task; tasks already taken may still be running when the workers are told to stop.
        while(!taskQueue.isEmpty()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 循环设置
        for (int i = 0; i < worker_num; i++) {
            workThreads[i].stopWorker();
            workThreads[i] = null;
        }
        instance = null;
        taskQueue.clear();
        control_tag = null;
        //发送消息
        handler.sendEmptyMessage(msg_code);
    }

    public int getCurrentThreadNum() {
        return taskQueue.size();
    }

    private class WorkThread extends Thread {
        private volatile boolean isRunning = true;

        @Override
        public void run() {
            Runnable r = null;

            while (isRunning) {
                synchronized (taskQueue) {
                    while (isRunning && taskQueue.isEmpty()) {
                        try {
                            // The 20 ms timeout lets a waiting worker notice isRunning turning
                            // false even when no notify arrives.
                            taskQueue.wait(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!taskQueue.isEmpty())
                        r = taskQueue.remove(0);
                }
                // The task runs outside the synchronized block, so other workers can take further
                // tasks while it executes.
                if (r != null) {
                    r.run();
                }
                r = null;
            }
        }

        public void stopWorker() {
            isRunning = false;
        }
    }
}
