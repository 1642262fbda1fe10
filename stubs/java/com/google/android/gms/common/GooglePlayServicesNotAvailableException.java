package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception: Play services are not on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
