package com.garrotor.advert.util;

/** The same log as internal.DebugLog. */
public class DebugLog extends com.garrotor.advert.internal.DebugLog {
}
