package com.elnotec.system.b;

/** The SDK's logger under another name: see com.elnotec.system.log.Logger. */
public class Logger extends com.elnotec.system.log.Logger {
}
