/*
 * Abstract source of int values with an unbounded and a bounded draw. The default source is
 * fetched once from PlatformSupport.CURRENT at class load, and DELEGATE forwards every call to it.
 */
package random;

import kotlin.jvm.internal.DefaultConstructorMarker;

import platform.PlatformSupport;

import java.io.Serializable;

public abstract class RandomSource {
    public static final DelegatingRandom DELEGATE = new DelegatingRandom(null);
    private static final RandomSource DEFAULT_SOURCE = PlatformSupport.CURRENT.defaultRandom();

    public static final RandomSource getDefault() {
        return DEFAULT_SOURCE;
    }

    public abstract int nextInt();

    public abstract int nextIntBounded(int i);

    public static final class DelegatingRandom extends RandomSource implements Serializable {
        public DelegatingRandom(DefaultConstructorMarker constructorMarker) {
            this();
        }

        @Override // random.RandomSource
        public int nextInt() {
            // Looks up the default on each call, so the delegate holds no state of its own.
            return RandomSource.getDefault().nextInt();
        }

        @Override // random.RandomSource
        public int nextIntBounded(int i) {
            return RandomSource.getDefault().nextIntBounded(i);
        }

        private DelegatingRandom() {
        }
    }
}
