/*
 * Checks how handleCoroutineException routes a failure, judged by its effects. A handler in the
 * context receives the exception, an empty context passes it to the current thread's
 * uncaught-exception handler, and a handler that itself throws passes a combined throwable there.
 * A further test pins a shortcut through ShortcutPinner under Robolectric.
 */
package ta.cmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.pm.ShortcutInfoCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.coroutines.ExceptionHandlerKt;
import app.shortcut.ShortcutPinner;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import ta.cmi.activities.CMIViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class CoroutineAndShortcutTest {
    /**
     * Captured when the test instance is built, before any test replaces the thread's handler, so
     * restoreThreadHandler can put it back; without that, the recording handler would stay on this
     * thread for later tests.
     */
    private final Thread.UncaughtExceptionHandler threadHandler = Thread.currentThread().getUncaughtExceptionHandler();
    private final List<Throwable> uncaught = new ArrayList<>();

    @After
    public void restoreThreadHandler() {
        Thread.currentThread().setUncaughtExceptionHandler(threadHandler);
    }

    @Test
    public void theContextsHandlerGetsTheException() {
        final List<Throwable> handled = new ArrayList<>();
        CoroutineExceptionHandler handler = CoroutineExceptionHandlerKt.CoroutineExceptionHandler((context, e) -> {
            handled.add(e);
            return Unit.INSTANCE;
        });
        IllegalStateException exception = new IllegalStateException("job failed");
        // The exception must arrive exactly once and as the same instance, not wrapped.
        ExceptionHandlerKt.handleCoroutineException(handler, exception);
        assertEquals(1, handled.size());
        assertSame(exception, handled.get(0));
    }

    @Test
    public void withoutOrWithAFailingHandlerTheThreadsHandlerGetsIt() {
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        IllegalStateException exception = new IllegalStateException("job failed");
        ExceptionHandlerKt.handleCoroutineException(EmptyCoroutineContext.INSTANCE, exception);
        assertSame(exception, uncaught.get(0));

        final IllegalArgumentException handlerFailure = new IllegalArgumentException("handler failed");
        ExceptionHandlerKt.handleCoroutineException(CoroutineExceptionHandlerKt.CoroutineExceptionHandler((context, e) -> {
            throw handlerFailure;
        }), exception);
        // The second call records a new throwable whose cause is the handler's own failure and
        // whose first suppressed exception is the original one.
        Throwable combined = uncaught.get(1);
        assertSame(handlerFailure, combined.getCause());
        assertSame(exception, combined.getSuppressed()[0]);
    }

    @Test
    public void requestPinLeavesTheShortcutPinned() {
        Application app = RuntimeEnvironment.getApplication();
        // ShortcutInfo rejects an intent without an action, so ACTION_MAIN is set before build().
        Intent intent = new Intent(app, CMIViewerActivity.class).setAction(Intent.ACTION_MAIN).putExtra("SNR", "CMI-1001");
        ShortcutPinner.requestPin(app, new ShortcutInfoCompat.Builder(app, "heizung").setShortLabel("Heizung").setIntent(intent).build(), null);
        assertEquals("heizung", app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
    }
}
