package com.daldato.optimizer.engine;

public final class R {
  public static final class attr {
  }
  public static final class string {
    public static int yhds_engine_perm_common_desc=0x7f020001;
    public static int yhds_engine_perm_common_label=0x7f020000;
  }
}
