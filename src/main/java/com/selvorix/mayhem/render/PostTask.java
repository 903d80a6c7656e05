/*
 * Runs a task while holding the worker's lock, then calls notify on it. A thread blocked in wait
 * on that lock wakes only after the task has finished.
 */
package com.selvorix.mayhem.render;

public final class PostTask implements Runnable {
   final ThreadBase worker;
   final Runnable task;

   public PostTask(ThreadBase worker, Runnable task) {
      this.worker = worker;
      this.task = task;
   }

   public final void run() {
      synchronized (this.worker.lock) {
         this.task.run();
         this.worker.lock.notify();
      }
   }
}
