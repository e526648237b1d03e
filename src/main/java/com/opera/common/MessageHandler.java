/*
 * Handles integer message codes and queues Runnables, reporting whether posting succeeded.
 */
package com.opera.common;

public interface MessageHandler {
    abstract public void handleMessage(int message);

    abstract public boolean post(Runnable runnable);
}
