package com.calveno.util;

/**
 * Type of BCS_App.locationListener, which nothing assigns: location fixes reach BCS_App through
 * its fused location callback.
 */
public class MyLocationListener {
}
