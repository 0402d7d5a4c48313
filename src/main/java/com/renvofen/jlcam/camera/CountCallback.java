/*
 * Callback receiving each counter value that CountTimerWrapper reports once per tick.
 */
package com.renvofen.jlcam.camera;

public interface CountCallback {
    void countTimer(int number);
}
