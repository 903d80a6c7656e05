/*
 * Keeps one Dispatcher per ThreadBase, created on first request and reused after that. A
 * Dispatcher carries the drawable currently bound to that owner, which SwapTask replaces.
 */
package com.selvorix.mayhem.render;

import java.util.Hashtable;

public final class Dispatcher {
   /**
    * Hashtable synchronizes each get and put; entries are never removed.
    */
   private static final Hashtable<ThreadBase, Dispatcher> cache = new Hashtable<>(1);
   public Drawable drawable;
   public Task node;
   public ThreadBase owner;

   public static Dispatcher forOwner(ThreadBase owner) {
      Dispatcher dispatcher = cache.get(owner);
      if (dispatcher == null) {
         dispatcher = new Dispatcher(owner);
         cache.put(owner, dispatcher);
      }

      return dispatcher;
   }

   private Dispatcher(ThreadBase owner) {
      this.owner = owner;
   }
}
