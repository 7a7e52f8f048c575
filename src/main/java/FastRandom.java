/*
 * Replaces Random's generator with a 64-bit xorshift (shifts 21, 35 and 4) seeded from the clock;
 * every other method draws from nextLong.
 */
import java.util.Random;

public final class FastRandom extends Random {

    public long seed;

    public FastRandom() {
        seed = System.currentTimeMillis();
    }

    public final int next(int bits) {
        if (bits <= 0) {
            throw new IllegalArgumentException("FastRandom.nextInt() numberOfBits must be positive");
        }
        // Mask of the low bits, e.g. bits 3 gives 7 and results from 0 to 7.
        long l = 1L << bits;
        l--;
        long l1 = (long) nextLong();
        return (int) (l1 & l);
    }

    public final int nextInt() {
        return (int) nextLong();
    }

    public final long nextLong() {
        long seed_ = seed;
        seed_ = (seed_ ^ seed_ << 21);
        seed_ = (seed_ ^ seed_ >>> 35);
        seed_ = (seed_ ^ seed_ << 4);
        seed = seed_;
        return seed_;
    }

    public final void setSeed(long l) {
        seed = l;
    }

    public final int nextInt(int n) {
        // Taking the absolute remainder keeps results in 0 to n-1 for positive n.
        return Math.abs(nextInt() % n);
    }

    public final double nextDouble() {
        // 26 and 27 bits make a 53-bit value scaled into [0, 1).
        return (((long) next(26) << 27) + (long) next(27))
                / (double) (1L << 53);
    }

    public final float nextFloat() {
        return next(24) / (float) (1 << 24);
    }

}
