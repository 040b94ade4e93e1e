/*
 * Runs the subclass's execute() on an Android Handler after a delay, either once through single or
 * repeatedly with the same delay through repeatDelayed, until stopRepeat. Each cycle gets a fresh
 * RepeatTask; cancelling one marks it inactive and removes it from the Handler, so a stale post
 * does nothing. A stopRepeat call made while execute is running only sets stopRequested, and the
 * task ends the cycle after execute returns.
 */
package com.garrotor.advert;

import android.os.Handler;

public abstract class VerveHandler {

    boolean singleShot;
    private Handler handler;
    private RepeatTask task;
    private int interval;
    private boolean running;

    /**
     * Both volatile, so stopRepeat can read executing and set stopRequested from another thread.
     */
    volatile boolean executing;
    volatile boolean stopRequested;

    private static class RepeatTask implements Runnable {

        private volatile boolean active;
        final VerveHandler handler;

        RepeatTask(VerveHandler handler) {
            this.handler = handler;
            this.active = true;
        }

        public void cancel() {
            this.active = false;
        }

        @Override
        public void run() {
            // A cancelled task that still runs does nothing.
            if(this.active) {
                handler.executing = true;
                handler.execute();
                handler.executing = false;

                // A stop requested during execute is honored here: the flag is reset and
                // stopRepeat runs with executing now false.
                if(handler.stopRequested) {
                    handler.stopRequested = false;

                } else if(!handler.singleShot) {
                    handler.createTask();
                    handler.postNext();
                    return;
                }
                handler.stopRepeat();
            }
        }
    }

    private void cancelPending() {
        if (task != null) {
            task.cancel();
            if (handler != null) handler.removeCallbacks(task);
            task = null;
        }
        handler = null;
    }

    final void createTask() {
        cancelPending();
        // new Handler() binds to the calling thread's Looper, so repeatDelayed must be called on a
        // thread that has one; later cycles post to that same thread.
        handler = new Handler();
        task = new RepeatTask(this);
    }

    final void postNext() {
        if (handler != null && task != null) {
            handler.postDelayed(task, interval);
        }
    }

    public abstract void execute();

	public boolean isRunning() {
		return running;
	}

	public void repeatDelayed(int delayInMs) {
		// A second call while running is only logged; the interval is not changed.
		if(!running) {
			running = true;
            interval = delayInMs;
            createTask();
            postNext();

		} else {

            AdLogger.log("VerveHandler is already running, call stopRepeat first");
		}
	}

    public void single(int initialDelay) {
        // The flag makes RepeatTask call stopRepeat after the first execute instead of posting
        // again.
        singleShot = true;
        repeatDelayed(initialDelay);
    }

	public void stopRepeat() {
		if(!executing) {

			running = false;
            singleShot = false;
            cancelPending();

		} else {
			stopRequested = true;
		}
	}
}
