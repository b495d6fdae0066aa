// Stand-in for the shz utility library: only the members this project calls.
package shz.s;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Funnels;

/**
 * Bloom filter of strings, handed on to Guava's, sized for a false-positive rate of about one in a
 * million at the expected count. exists never misses a string that was added. Not thread-safe.
 */
public final class BloomFilter {
    private final com.google.common.hash.BloomFilter<CharSequence> filter;

    private BloomFilter(int expected) {
        filter = com.google.common.hash.BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), Math.max(expected, 1), 1e-6);
    }

    public static BloomFilter of(int expected) {
        return new BloomFilter(expected);
    }

    public void add(String s) {
        filter.put(s);
    }

    public boolean exists(String s) {
        return filter.mightContain(s);
    }
}
