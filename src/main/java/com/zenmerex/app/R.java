package com.zenmerex.app;

public final class R {
  private R() {}

  public static final class string {
    public static int assistant_consent_allow = 0x7f100094;
    public static int assistant_consent_dismiss = 0x7f100095;

    private string() {}
  }
}
