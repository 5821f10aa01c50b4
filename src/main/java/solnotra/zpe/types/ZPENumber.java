package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPECoreType;

import java.math.BigDecimal;

/**
 * The class for numbers in the YASS programming language. This class is used
 * when reading numbers and assists with mathematical operations.
 */

public class ZPENumber implements Comparable<ZPENumber>, ZPECoreType {

    /**
     * Holds any boxed Number. The arithmetic below always stores a Double, so the runtime type of
     * n changes after the first increment, decrement or negate.
     */
    Number n;

    /**
     * Instantiates a new numeric value.
     *
     * @param n the number to use
     */
    public ZPENumber(Number n) {
        this.n = n;
    }

    /**
     * Shares the other wrapper's Number. Later arithmetic on either one replaces only its own n,
     * so the two do not affect each other.
     */
    public ZPENumber(ZPENumber n) {
        this.n = n.n;
    }

    /**
     * Both sides are converted to double first, so two longs above 2^53 that differ by one can
     * compare as equal.
     */
    @Override
    public int compareTo(ZPENumber o) {
        BigDecimal b1 = BigDecimal.valueOf(n.doubleValue());
        BigDecimal b2 = BigDecimal.valueOf(o.doubleValue());

        return b1.compareTo(b2);
    }

    /**
     * Gets the number currently stored
     *
     * @return the required number as a subclass of Number
     */
    public Number currentValue() {
        return n;
    }

    public String toString() {
        // Whole doubles print without the fraction or E notation: 3.0 gives "3", 1.0E7 gives
        // "10000000", while 2.5 stays "2.5".
        if (n.doubleValue() == n.longValue()) {
            return "" + this.longValue();
        }
        return "" + currentValue();
    }

    /**
     * Gets this number as an int
     *
     * @return the int for this number
     */
    public int intValue() {
        return n.intValue();
    }

    /**
     * Gets this number as a long
     *
     * @return the long for this number
     */
    public long longValue() {
        return n.longValue();
    }

    /**
     * Gets this number as a float
     *
     * @return the float for this number
     */
    public float floatValue() {
        return n.floatValue();
    }

    /**
     * Gets this number as a double
     *
     * @return the double for this number
     */
    public double doubleValue() {
        return n.doubleValue();
    }

    /**
     * Increments the value of the number using a number
     *
     * @param val the number to use as a {@link Number}
     */
    public void increment(Number val) {
        // Integer 2 incremented by 3 leaves Double 5.0, which toString shows as "5".
        n = n.doubleValue() + val.doubleValue();
    }

    /**
     * Increments the value of the number using a number
     *
     * @param val the number to use as a {@link ZPENumber}
     */
    public void increment(ZPENumber val) {
        n = n.doubleValue() + val.doubleValue();
    }

    /**
     * Decrements the value of the number using a number
     *
     * @param val the number to use as a {@link Number}
     */
    public void decrement(Number val) {
        n = n.doubleValue() - val.doubleValue();
    }

    /**
     * Decrements the value of the number using a number
     *
     * @param val the number to use as a {@link ZPENumber}
     */
    public void decrement(ZPENumber val) {
        n = n.doubleValue() - val.doubleValue();
    }

    /**
     * Sets the value of the number using a number
     *
     * @param n the number to use as a {@link Number}
     */
    public void setValue(Number n) {
        this.n = n;
    }

    /**
     * Changes this number in place and returns it rather than a new value.
     */
    public ZPENumber negate() {
        setValue(0.0 - this.doubleValue());
        return this;
    }

    @Override
    public ZPENumber copyOfMe() {
        return new ZPENumber(n);
    }

    @Override
    public boolean equals(Object o) {
        // Compares by double value, so Integer 1 and Double 1.0 (and 0 and -0.0) are equal.
        if(o instanceof ZPENumber) return ((ZPENumber) o).doubleValue() == this.doubleValue();
        return false;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so equal values hash alike.
        return Double.hashCode(n.doubleValue() + 0.0);
    }
}
