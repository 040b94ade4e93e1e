package com.garrotor.advert;

/**
 * An ad on screen, handed to click listeners.
 */
public interface Ad {
}
