package com.zenmerex.app;

public final class R {
  private R() {}
}
