/*
 * A checked exception whose fixed message says to start the engine with the Application context.
 */
package com.elnotec.system.exceptions;

public class IncorrectContextException extends Exception {
    public IncorrectContextException() {
        super("The ELNOTEC engine must be started with the Application context");
    }
}
