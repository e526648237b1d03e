/*
 * Runs a subclass's execute, then onFinished only if execute returned normally. It logs any
 * OperaException, and onExit always runs afterwards. pause, unpause and wakeUp share the thread's
 * monitor with waitWhilePaused.
 */
package com.opera.bream;

import com.opera.common.Log;
import com.opera.common.OperaException;

public abstract class OperaThread extends Thread
{
  protected void onExit() {}

  protected volatile boolean signaled = false;
  private volatile boolean paused = false;

  public synchronized void wakeUp()
  {
    signaled = true;
    notifyAll();
  }

  public final synchronized void pause()
  {
    paused = true;
  }

  public synchronized void unpause()
  {
    paused = false;
    notifyAll();
  }

  protected final synchronized void waitWhilePaused()
  {
    // Once signaled is set, this returns even while paused. Only subclasses can clear the flag.
    while (paused && !signaled)
      try { wait(); } catch (InterruptedException ex) {}
  }

  protected abstract void execute() throws OperaException.Native;
  protected abstract void onFinished();

  @Override
  public void run()
  {
    try {
      execute();
      onFinished();
    } catch (OperaException ex) {
      Log.d(ex.getErrorMessage());
    }
    finally {
      onExit();
    }
  }
}
