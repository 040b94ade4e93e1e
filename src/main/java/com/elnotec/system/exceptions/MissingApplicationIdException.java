package com.elnotec.system.exceptions;

/** No application id came from the start call, the saved one or the manifest. */
public class MissingApplicationIdException extends RuntimeException {
    public MissingApplicationIdException() {
        super("No ELNOTEC application id: pass one to startEngineWithOptions or set the meta-data "
                + "com.elnotec.sdk.APPLICATION_ID");
    }
}
