/*
 * Coroutine context element that serves as the exception handler for coroutines started with it,
 * so their uncaught failures end here.
 */
package app.errors;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class ErrorHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
  private volatile Object _preHandler = this;

  public ErrorHandler() {
    // Registering under this key is what lets coroutine machinery find this handler in a context.
    super(CoroutineExceptionHandler.Key);
  }

  // Exceptions are ignored.
  public void handleException(CoroutineContext context, Throwable exception) {
  }
}
