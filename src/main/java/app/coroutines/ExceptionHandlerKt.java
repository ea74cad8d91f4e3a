/*
 * Passes an exception raised in a coroutine to the CoroutineExceptionHandler found in its context.
 * When no handler is installed, the library's uncaught-exception path receives it instead. If the
 * handler itself throws, combineExceptions merges both throwables and the merged result goes to
 * that same fallback path.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.internal.CoroutineExceptionHandlerImpl_commonKt;

public final class ExceptionHandlerKt {
    public static final void handleCoroutineException(CoroutineContext context, Throwable exception) {
        try {
            CoroutineExceptionHandler coroutineExceptionHandler = context.get(CoroutineExceptionHandler.Key);
            if (coroutineExceptionHandler != null) {
                coroutineExceptionHandler.handleException(context, exception);
                return;
            }
        } catch (Throwable handlerException) {
            CoroutineExceptionHandlerImpl_commonKt.handleUncaughtCoroutineException(context, combineExceptions(exception, handlerException));
            return;
        }
        // No handler installed in the context
        CoroutineExceptionHandlerImpl_commonKt.handleUncaughtCoroutineException(context, exception);
    }

    public static final Throwable combineExceptions(Throwable exception, Throwable handlerException) {
        // A handler that rethrows the very exception it was given gets it back unchanged, so it is
        // not wrapped with itself as both cause and suppressed exception.
        if (exception == handlerException) {
            return exception;
        }
        // The handler's failure becomes the cause and the original exception is attached as
        // suppressed, so both stack traces reach the fallback path.
        RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", handlerException);
        runtimeException.addSuppressed(exception);
        return runtimeException;
    }
}
