/*
 * Runs Runnables on a thread pool in one of four ways: at once, after a delay, periodically
 * through a daemon Timer, or later once isReady accepts their option bits. Each job is wrapped in
 * a Task that marks its thread for isBackground and will not run twice at the same time. Jobs not
 * ready at submission wait in m_Tasks until runTasks is called with matching options. Timer-fired
 * jobs that are not ready are skipped for that firing.
 */
package com.elvaren.base.tool;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 后台任务执行器：通过线程池执行任务，支持延时、周期执行以及等待就绪的任务。
public class BackgroundExecutor implements TaskExecutor {
    public static final Logger _Logger = LoggerFactory.getLogger(BackgroundExecutor.class);
    protected final ThreadLocal<Object> m_Mark = new ThreadLocal<Object>();
    protected final ArrayList<Task> m_Tasks = new ArrayList<Task>();
    protected final ThreadPoolExecutor m_Executor;
    protected final Timer m_Timer;

    public BackgroundExecutor(int maxTaskCount, int waitTaskCount) {
        // There is one core thread. Extra threads, up to maxTaskCount, start only once
        // waitTaskCount jobs are queued, and a job arriving when both are full is rejected and
        // logged by execute(Runnable).
        m_Executor = new ThreadPoolExecutor(1, maxTaskCount, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(waitTaskCount));
        m_Timer = new Timer("Background-Task", true);
    }

    public synchronized void execute(Runnable task, int options, int startTime, int rate) {
        final Task t = new Task(task, options);
        // rate is the fixed delay in milliseconds between runs, and the first run waits startTime.
        if (rate > 0) {
            m_Timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (t.isReady())
                        execute(t);
                }
            }, startTime, rate);
        } else if (startTime > 0) {
            m_Timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (t.isReady())
                        execute(t);
                }
            }, startTime);
        } else if (t.isReady()) {
            execute(t);
        } else {
            m_Tasks.add(t);
        }
    }

    public void execute(Runnable task, int options, int delay) {
        execute(task, options, delay, 0);
    }

    public void execute(Runnable task, int options) {
        execute(task, options, 0, 0);
    }

    public boolean isBackground() {
        return this == m_Mark.get();
    }

    public void execute(Runnable task) {
        try {
            m_Executor.execute(task);
        } catch (Throwable e) {
            _Logger.error(Misc.toString(e.getMessage()));
        }
    }

    /**
     * Always true here, so nothing is parked in m_Tasks unless a subclass overrides this.
     */
    public boolean isReady(int options) {
        return true;
    }

    protected void runTasks(int options) {
        // Walking backwards keeps the unvisited indices valid after each removal.
        for (int i = m_Tasks.size() - 1; i >= 0; i--) {
            Task item = m_Tasks.get(i);
            if (item.isOption(options) && item.isReady()) {
                m_Tasks.remove(i);
                execute(item);
            }
        }
    }

    public void cancelAllTask() {
        m_Timer.cancel();
        m_Tasks.clear();
        m_Executor.shutdown();
    }

    protected class Task implements Runnable {
        final Runnable task;
        final int options;
        volatile boolean running;

        Task(Runnable task, int options) {
            this.task = task;
            this.options = options;
        }

        @Override
        public void run() {
            synchronized (this) {
                // A periodic Task can fire again while its previous run is still going; that
                // second call returns without running.
                if (running) return;
                running = true;
            }
            m_Mark.set(BackgroundExecutor.this);
            try {
                task.run();
            } catch (Throwable e) {
                Misc._Logger.warn(e.toString(), e);
            }
            m_Mark.set(null);
            running = false;
        }

        public boolean isOption(int option) {
            // True when every bit of option is set in options. For options 6 and option 2, 6 & 2 =
            // 2, so it matches, and option 0 always matches.
            return option == (options & option);
        }

        public boolean isReady() {
            return BackgroundExecutor.this.isReady(options);
        }
    }
}
