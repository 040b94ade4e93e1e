package com.elnotec.sdk.data;

/** One registration metadata entry, sent with the next registration. */
public class QueuedEvent {
    public final String key;
    public final Object value;

    public QueuedEvent(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
