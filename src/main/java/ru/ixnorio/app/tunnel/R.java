package ru.ixnorio.app.tunnel;

public final class R {
  private R() {}
}
