package com.garrotor.advert.internal;

/** The same dispatcher as util.CommandDispatcher. */
public class CommandDispatcher extends com.garrotor.advert.util.CommandDispatcher {
    private CommandDispatcher() {
    }
}
