package app.coroutines;

/**
 * Base of the app's coroutine classes.
 */
public abstract class CoroutineBase {
}
