/*
 * Provides seventeen distance values as a constant that implementing classes, such as
 * FavoritePlaces, can use unqualified.
 */
package unnamed;

public interface ScaleDistances {

    /**
     * Entries rise strictly, from 3000 to 250000000.
     */
    public static final int[] DISTANCES = {3000, 6000, 10000, 15000, 25000, 50000,
                               100000,
                               250000,
                               500000,
                               1000000,
                               3000000,
                               5000000,
                               10000000,
                               25000000,
                               35000000,
                               100000000,
                               250000000
    };
}
