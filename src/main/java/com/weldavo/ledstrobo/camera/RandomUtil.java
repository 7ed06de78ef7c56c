package com.weldavo.ledstrobo.camera;

import java.util.Random;

public class RandomUtil {

    /**
     * Returns a pseudo-random number between min and max, inclusive.
     * The difference between min and max can be at most
     * <code>Integer.MAX_VALUE - 1</code>.
     *
     * @param min Minimum value
     * @param max Maximum value.  Must not be less than min.
     * @return Integer between min and max, inclusive.
     * @see java.util.Random#nextInt(int)
     */
    public static int randomInt(int min, int max) {

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = new Random().nextInt((max - min) + 1) + min;

        // With min 1 and max 100 this is nextInt(100) + 1, which gives 1 to 100 inclusive. A new
        // Random is created on each call.
        return randomNum;
    }
}
