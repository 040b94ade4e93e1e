/*
 * States an MRAID creative reports through MRAIDListener callbacks.
 */
package com.garrotor.advert;

public enum MRAIDState {
    LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
}
