/*
 * An abstract CoroutineBase subclass whose only reachable constructor takes a
 * DefaultConstructorMarker.
 */
package app.coroutines.base;

import app.coroutines.CoroutineBase;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class SealedCoroutineBase extends CoroutineBase {
    private SealedCoroutineBase() {
    }

    public SealedCoroutineBase(DefaultConstructorMarker marker) {
        this();
    }
}
