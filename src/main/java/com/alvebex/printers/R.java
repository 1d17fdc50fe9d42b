package com.alvebex.printers;

public final class R {
  private R() {}
}
