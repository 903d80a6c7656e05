/*
 * Base for anything a Dispatcher can hold; SwapTask sets and clears the package-private binding.
 */
package com.selvorix.mayhem.render;

public abstract class Task {
   Dispatcher binding;
}
