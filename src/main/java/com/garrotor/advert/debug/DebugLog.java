package com.garrotor.advert.debug;

/** The same log as internal.DebugLog. */
public class DebugLog extends com.garrotor.advert.internal.DebugLog {
}
