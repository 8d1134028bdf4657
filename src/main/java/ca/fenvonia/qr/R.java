package ca.fenvonia.qr;

public final class R {
  private R() {}
}
