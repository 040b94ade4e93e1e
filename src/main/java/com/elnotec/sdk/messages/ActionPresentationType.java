package com.elnotec.sdk.messages;

/** How an action is shown to the user. */
public enum ActionPresentationType {
    NOTIFICATION, REQUEST, WEBVIEW, WEBHOOK_POSTED, PLACE_VERIFIED, NONE
}
