/*
 * Holds the name string of the engine's COMMON permission, which is checked at startup.
 */
package com.daldato.optimizer.engine;

public final class Manifest {
  public static final class permission {
    public static final String COMMON = "com.daldato.optimizer.engine.permission.COMMON";
  }
}
