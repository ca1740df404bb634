/*
 * Callback pair that reports an outcome: success carries no data, and failure carries a message.
 */
package com.quanenix.vmm.callback;

public interface FinishedCallback {
    public void success();
    public void failure(String errorMessage);
}
