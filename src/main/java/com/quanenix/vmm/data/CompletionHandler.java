/*
 * Forwards success and failure strings to an optional CompletionCallback. Subclasses set the
 * protected listener, and while it is null both handlers drop the string silently.
 */
package com.quanenix.vmm.data;

public abstract class CompletionHandler {
	
	protected CompletionCallback listener;
    public interface CompletionCallback {
        public abstract void callbackSuccessHandler(String responseString);
        public abstract void callbackFailureHandler(String errorString);
    }

    public void successHandler(String responseString) {
        if (listener!=null)
        	listener.callbackSuccessHandler(responseString);
    }
    
    public void failureHandler(String errorString) {
        if (listener!=null)
        	listener.callbackFailureHandler(errorString);
    }
}
