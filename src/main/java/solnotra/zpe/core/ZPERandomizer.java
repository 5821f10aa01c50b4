package solnotra.zpe.core;

import java.security.SecureRandom;

/**
 * Random numbers for the engine. A secure generator is used because the install ids are made from them.
 */
public class ZPERandomizer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ZPERandomizer() {
    }

    /**
     * @param min the smallest value that may be returned
     * @param max one more than the largest value that may be returned; must be greater than min
     * @return a random integer in [min, max)
     */
    public static int generate(int min, int max) {
        // max - min must be positive, or nextInt throws; a span wider than Integer.MAX_VALUE
        // overflows. generate(1, 7) gives 1 to 6.
        return min + RANDOM.nextInt(max - min);
    }
}
