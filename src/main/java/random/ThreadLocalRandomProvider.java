/*
 * Returns the calling thread's Random from a per-instance thread-local, failing with a null-check
 * exception if get() yields null.
 */
package random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class ThreadLocalRandomProvider extends RandomProvider {
    private final RandomThreadLocal threadLocal = new RandomThreadLocal();

    @Override // random.RandomProvider
    public Random getRandom() {
        Object obj = this.threadLocal.get();
        Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
        return (Random) obj;
    }
}
