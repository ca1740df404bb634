/*
 * Callback with a single no-argument method, invoked when some operation completes.
 */
package com.quanenix.vmm.callback;

public interface CompletionHandler{
	public void onCompletion();
}
