package com.hrm.latex.fonts;

public final class R {
  private R() {}
}
