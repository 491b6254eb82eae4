/*
 * Checked exception the TaskUtil factories throw when no subclass matches a task name.
 */
package com.dalralin.backup.server.web.util.taskutil;

/**
 * Exception thrown if taskName doesn't resolve to a TaskUtil
 */
public class UnsupportedTaskException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedTaskException() {
        super();
    }

    public UnsupportedTaskException(String message) {
        super(message);
    }

    public UnsupportedTaskException(Throwable cause) {
        super(cause);
    }

    public UnsupportedTaskException(String message, Throwable cause) {
        super(message, cause);
    }

}
