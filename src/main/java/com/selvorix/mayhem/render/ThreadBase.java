/*
 * Captures the creating thread, a Handler and a monitor object used by PostTask. prepare and
 * release are left to subclasses.
 */
package com.selvorix.mayhem.render;

import android.os.Handler;

public abstract class ThreadBase {
   public Handler handler;
   public Object lock;
   public Thread thread;

   public ThreadBase() {
      this.lock = new Object();
      // The no-argument Handler binds to the current thread's Looper, so the constructing thread
      // must have one.
      this.handler = new Handler();
      this.thread = Thread.currentThread();
   }

   public abstract void prepare();

   public abstract void release();
}
