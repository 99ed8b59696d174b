package app.errors;

import L1.g_2;
import L1.i;

import b2.r_2;

public final class ErrorHandler extends L1.a_2 implements g_2 {
  /**
   * Starts as this instance; volatile makes writes visible across threads.
   */
  private volatile Object _preHandler = this;

  public ErrorHandler() {
    super(r_2.g);
  }

  // Exceptions are ignored.
  public void n(i context, Throwable exception) {
  }
}
