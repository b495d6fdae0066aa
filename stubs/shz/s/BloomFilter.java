// Stand-in for the shz utility library: only the members this project calls.
package shz.s;

import java.util.BitSet;

/**
 * Bloom filter of strings sized for a false-positive rate of about one in a million at the
 * expected count. exists never misses a string that was added. Not thread-safe.
 */
public final class BloomFilter {
    private static final double FPP = 1e-6;
    private final BitSet bits;
    private final int m;
    private final int k;

    private BloomFilter(int m, int k) {
        this.bits = new BitSet(m);
        this.m = m;
        this.k = k;
    }

    /**
     * m = -n ln p / (ln 2)^2 bits (about 29 per element, capped at Integer.MAX_VALUE) and
     * k = m / n ln 2 hash functions (about 20).
     */
    public static BloomFilter of(int expected) {
        final int n = Math.max(expected, 1);
        final double m = Math.ceil(-n * Math.log(FPP) / (Math.log(2) * Math.log(2)));
        final int bitCount = (int) Math.min(m, Integer.MAX_VALUE);
        final int k = Math.max(1, (int) Math.round(m / n * Math.log(2)));
        return new BloomFilter(bitCount, k);
    }

    public void add(String s) {
        final long h1 = hash(s), h2 = mix(h1 ^ 0x9E3779B97F4A7C15L) | 1;
        for (int i = 0; i < k; i++) {
            bits.set((int) Math.floorMod(h1 + i * h2, (long) m));
        }
    }

    public boolean exists(String s) {
        final long h1 = hash(s), h2 = mix(h1 ^ 0x9E3779B97F4A7C15L) | 1;
        for (int i = 0; i < k; i++) {
            if (!bits.get((int) Math.floorMod(h1 + i * h2, (long) m))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 64-bit FNV-1a over the chars, finished with a 64-bit mixer.
     */
    private static long hash(String s) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < s.length(); i++) {
            h = (h ^ s.charAt(i)) * 0x100000001b3L;
        }
        return mix(h);
    }

    private static long mix(long h) {
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return h ^ (h >>> 33);
    }
}
