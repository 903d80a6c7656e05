package com.selvorix.mayhem.engine;

import java.util.Random;

/**
 * The Class MersenneTwister.
 */
public final class MersenneTwister extends Random {

    /** The seeded. */
    private transient boolean seeded = false;
    
    /** The seed buffer. */
    private transient int[] seedBuffer;
    
    /** The mti. */
    private transient int mti;
    
    /** The mt. */
    private transient int[] mt;

    /**
     * Instantiates a new mersenne twister.
     */
    public MersenneTwister() {
    }

    /**
     * Instantiates a new mersenne twister.
     *
     * @param s the s
     */
    public MersenneTwister(long s) {
        super(s);  
    }
    
    /**
     * Initializes the state based on the given seed. The seed should be a
     * 32-bit integer value.
     *
     * @param seed the seed
     */
    private final void initState(int seed) {
        // The state array is allocated once and reused on every reseed.
        if (mt == null)
            mt = new int[624];
           mt[0] = seed;
           for (mti=1; mti<624; mti++) {
               // Each word is derived from the previous one; int overflow wraps modulo 2^32 as the
               // recurrence needs. Leaves mti at 624, so the next output regenerates the whole
               // block.
               mt[mti] = (1812433253 * (mt[mti-1] ^ (mt[mti-1] >>> 30)) + mti);
           }
    }
    
    /* (non-Javadoc)
     * @see java.util.Random#setSeed(long)
     */
    // a 64-bit seed is simulated by using 2 32-bit values
    @Override
    public final synchronized void setSeed(long s) {
        // With seeded false, both halves of the 64-bit seed are used; e.g. s = 0x100000002 gives
        // the buffer {2, 1}.
        if (seeded) {
            // only the lower part of the seed is used
            initState((int) (s));
        } else {
            // both parts of the seed are used, through a temporary buffer
            // array passed to init_by_array
            if (seedBuffer == null) {
                seedBuffer = new int[2];
            }
            seedBuffer[0] = (int) s;
            seedBuffer[1] = (int) (s >>> 32);
            initByArray(seedBuffer);
        }
    }
    
    /**
     * Initializes the state based on the given array of seeds. This method can
     * be called multiple times. The length of the array should be more than 0,
     * otherwise an IllegalArgumntException is thrown.
     *
     * @param seedArray The array of seed integers.
     */
    private synchronized void initByArray(int[] seedArray) {
        int i = 1;
        int j = 0;
        int size = seedArray.length;
        if (size == 0) {
            throw new IllegalArgumentException("Seed buffer may not be empty");
        }
        // k = max(624, size), so every state word is mixed at least once and every seed word is
        // used at least once.
        int k = (624 > size) ? 624 : size;
        initState(19650218);
        while (k > 0) {
            mt[i] = (mt[i] ^ ((mt[i-1] ^ (mt[i-1] >>> 30)) * 1664525)) + seedArray[j] + j;
            i++; j++;
            // The index wraps to 1 with mt[0] copied from mt[623], keeping the state circular.
            if (i >= 624) { mt[0] = mt[623]; i=1; }
            if (j >= size) j=0;
            k--;
        }
        for (k=623; k>0; k--) {
            mt[i] = (mt[i] ^ ((mt[i-1] ^ (mt[i-1] >>> 30)) * 1566083941)) - i;
            i++;
            if (i >= 624) { mt[0] = mt[623]; i=1; }
        }
        mt[0] = Integer.MIN_VALUE; // Set the highest bit, so that the generated state is never 0     
    }
    
    /* (non-Javadoc)
     * @see java.util.Random#next(int)
     */
    // as defined in java.util.Random
    @Override
    protected final synchronized int next(int bits) {
        int x;
        if (mti >= 624) { // generate 624 ints at a time
            int kk;
            for (kk=0;kk<227;kk++) { // 624 - 397 = 227
                x=(mt[kk] & 0x80000000) | (mt[kk+1] & 0x7fffffff);
                mt[kk] = mt[kk+397] ^ (x >>> 1) ^ MAG01[x & 0x1];
            }
            // kk - 227 equals kk + 397 - 624, the same offset wrapped around the array.
            for (;kk<623;kk++) {
                x=(mt[kk] & 0x80000000) | (mt[kk+1] & 0x7fffffff);
                mt[kk] = mt[kk-227] ^ (x >>> 1) ^ MAG01[x & 0x1];
            }
            // The last word pairs with mt[0] and mixes with mt[396], closing the circle.
            x=(mt[623] & 0x80000000) | (mt[0] & 0x7fffffff);
            mt[623] = mt[396] ^ (x >>> 1) ^ MAG01[x & 0x1];
            mti = 0; 
        }
        x = mt[mti++] ;
        // output tempering
        x = x ^ (x >>> 11);
        x = x ^ ((x << 7) & 0x9d2c5680);
        x = x ^ ((x << 15) & 0xefc60000);
        x = x ^ (x >>> 18);
        // Fewer bits take the top bits of the tempered word; e.g. next(8) returns x >>> 24, in
        // 0..255.
        if (bits==32)
           return x;
        else
           return x >>> (32-bits);
    }
    
    /** The Constant mag01. */
    private final static int[] MAG01 = new int[] {0x0, 0x9908b0df};  // mag01[x] = x * 0x9908b0df for x=0,1
    
}
