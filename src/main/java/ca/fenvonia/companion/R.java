package ca.fenvonia.companion;

public final class R {
  private R() {}
}
