package com.garrotor.advert.util;

/** The same settings as internal.AppSettings. */
public class AppSettings extends com.garrotor.advert.internal.AppSettings {
}
