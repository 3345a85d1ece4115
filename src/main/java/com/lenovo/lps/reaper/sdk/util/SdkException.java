package com.lenovo.lps.reaper.sdk.util;

import java.io.IOException;

public final class SdkException extends IOException {
    /**
     * Create an SdkException without a message or cause set.
     */
    public SdkException() {
    }
    
    /**
     * Create an SdkException with a specific message and no cause.
     * @param msg detail message
     */
    public SdkException(String msg) {
        super(msg);
    }
    
    /**
     * Create an SdkException with a specified cause and no message.
     * @param cause the cause
     */
    public SdkException(Throwable cause) {
        super(cause);
    }

}
