package ai.solribex.core;

public final class R {

  private R() {
  }
}
