// Stand-in for the Crashlytics kit that MainActivity hands to Fabric.with.
package com.crashlytics.android;

/**
 * Has none of the real kit's methods.
 */
public class Crashlytics {
}
