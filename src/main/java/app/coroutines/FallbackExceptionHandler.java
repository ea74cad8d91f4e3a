package app.coroutines;

import kotlin.coroutines.CoroutineContext;

/**
 * Takes a coroutine exception that no handler in the context took: the current thread's
 * uncaught-exception handler gets it, so it is not lost.
 */
public final class FallbackExceptionHandler {

    public static void handle(CoroutineContext context, Throwable exception) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
