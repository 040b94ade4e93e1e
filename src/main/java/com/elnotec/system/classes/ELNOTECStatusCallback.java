package com.elnotec.system.classes;

/** Result of a call that the SDK makes to its backend, such as setting the alias. */
public interface ELNOTECStatusCallback {
    void onSuccess();

    void onFailure(String reason);
}
