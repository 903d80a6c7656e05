/*
 * Fills 256 absolute values of random ints once when the class loads and returns them in turn,
 * moving the shared index back to 0 after the last one.
 */
package com.selvorix.mayhem.level;

import java.util.Random;

public final class RandomTable {
    public static Random random = new Random();
    public static int index = 0;
    public static int[] table = new int[256];

    static {
        fillTable();
    }

    public static int nextValue() {
        if (index == 256) {
            index = 0;
        }
        return table[index++];
    }

    private static void fillTable() {
        for (int i = 0; i < 256; ++i) {
            table[i] = Math.abs(random.nextInt());
        }
    }
}
