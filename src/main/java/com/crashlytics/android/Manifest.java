/*
 * Exposes a single permission name as a compile-time string constant.
 */
package com.crashlytics.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.bandainamcoent.sailormoondropsww.permission.C2D_MESSAGE";
  }
}
