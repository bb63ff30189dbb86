/*
 * A checked exception that carries a message and, optionally, a cause.
 */
package com.bralevio.rc.core;

public class RcCoreException extends Exception {

    public RcCoreException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RcCoreException(String detailMessage) {
        super(detailMessage);
    }
    
}
