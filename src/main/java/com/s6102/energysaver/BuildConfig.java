package com.s6102.energysaver;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
