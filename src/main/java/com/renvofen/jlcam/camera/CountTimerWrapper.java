/*
 * Counts upward once per second on the main thread and reports each value to a callback.
 * startCount resets the counter and posts an immediate tick, and each tick reschedules the next
 * one.
 */
package com.renvofen.jlcam.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CountTimerWrapper {
    private static final int MSG = 1;
    private static final int MSG_COUNT = 4;
    private int mainCount;
    private CountCallback mCountCallback;

    public void setCountCallback(CountCallback countCallback) {
        this.mCountCallback = countCallback;
    }


    public void startCount() {
        startCount(0);
    }

    public void startCount(int count) {
        mainCount = count;
        // Clearing pending ticks first keeps a second start from running two chains at once and
        // doubling the rate.
        mHandler.removeMessages(MSG_COUNT);
        mHandler.sendEmptyMessageDelayed(MSG_COUNT, 0);
    }

    public void stopCount() {
        mHandler.removeMessages(MSG_COUNT);
    }

    public void release() {
        mCountCallback = null;
        mHandler.removeMessages(MSG);
        mHandler.removeMessages(MSG_COUNT);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no callback, the tick is dropped and not rescheduled, which ends the chain.
            if (msg.what == MSG_COUNT && mCountCallback != null) {
                // Post-increment reports the current value first, so startCount(5) reports 5, 6, 7
                // and so on.
                mCountCallback.countTimer(mainCount++);
                mHandler.sendEmptyMessageDelayed(MSG_COUNT, 1000);
            }
        }
    };
}
