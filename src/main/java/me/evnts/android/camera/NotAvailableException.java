/*
 * Checked exception SimpleCamera.open throws when no camera can be opened, carrying either the
 * cause or a message.
 */
package me.evnts.android.camera;

public class NotAvailableException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    public NotAvailableException() {
        super();
    }

    public NotAvailableException(String message) {
        super(message);
    }

    public NotAvailableException(Throwable throwable) {
        super(throwable);
    }

    public NotAvailableException(String message, Throwable throwable) {
        super(message, throwable);
    }
    
}
