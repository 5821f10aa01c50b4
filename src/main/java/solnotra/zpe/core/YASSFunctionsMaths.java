/*
 * Gives scripts one-number functions, mostly taken from java.lang.Math, plus clamping a number
 * into a range. Each one-argument function is a MathsFunction holding the operator to apply. Its
 * shared run reads argument 0 with number(a, 0), applies the operator and wraps the double with
 * num, so a subclass supplies only its parameter text, help entry and operator. limit_real needs
 * three numbers and so overrides run itself.
 */
package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEType;

import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * Internal functions of the Maths category. Arguments are read as numbers the way
 * HelperFunctions.stringToDouble reads text (text that is not a number counts as 0).
 */
final class YASSFunctionsMaths {

    private YASSFunctionsMaths() {
    }

    static List<YASSFunctions> functions() {
        return List.of(new sine(), new cosine(), new tangent(), new absolute_value(), new square_root(), new cube_root(),
                new floor(), new ceiling(), new value(), new limit_real());
    }

    /**
     * A maths function of one number.
     */
    abstract static class MathsFunction extends YASSFunctions {
        /**
         * Applied to the argument after it has been converted, so it never sees the raw script
         * value.
         */
        private final DoubleUnaryOperator operation;

        MathsFunction(String parameter, String entry, DoubleUnaryOperator operation) {
            // Wraps the parameter text in parentheses and fixes the NUMBER return type with one
            // required argument.
            super("Maths", "(" + parameter + ")", NUMBER, 1, entry);
            this.operation = operation;
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            return num(operation.applyAsDouble(number(a, 0)));
        }
    }

    static final class sine extends MathsFunction {
        sine() {
            super("number angle", "Returns the sine of the angle, given in radians.", Math::sin);
        }
    }

    static final class cosine extends MathsFunction {
        cosine() {
            super("number angle", "Returns the cosine of the angle, given in radians.", Math::cos);
        }
    }

    static final class tangent extends MathsFunction {
        tangent() {
            super("number angle", "Returns the tangent of the angle, given in radians.", Math::tan);
        }
    }

    static final class absolute_value extends MathsFunction {
        absolute_value() {
            super("number n", "Returns n without its sign.", Math::abs);
        }
    }

    static final class square_root extends MathsFunction {
        square_root() {
            super("number n", "Returns the square root of n (NaN for a negative n).", Math::sqrt);
        }
    }

    static final class cube_root extends MathsFunction {
        cube_root() {
            // Unlike square_root, negative input works here: cube_root(-8) gives -2.
            super("number n", "Returns the cube root of n.", Math::cbrt);
        }
    }

    static final class floor extends MathsFunction {
        floor() {
            super("number n", "Rounds n down to the nearest whole number.", Math::floor);
        }
    }

    static final class ceiling extends MathsFunction {
        ceiling() {
            super("number n", "Rounds n up to the nearest whole number.", Math::ceil);
        }
    }

    static final class value extends MathsFunction {
        value() {
            // The identity operator returns the number exactly as number(a, 0) converted it, so
            // that conversion is the whole function.
            super("string text", "Returns the number written in the text, e.g. 12.5 for \"12.5\"; text that is not a number gives 0.", x -> x);
        }
    }

    static final class limit_real extends YASSFunctions {
        limit_real() {
            super("Maths", "(number n, number minimum, number maximum)", NUMBER, 3,
                    "Returns n limited to the range from minimum to maximum: minimum if n is below it, maximum if n is above it, else n.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // Takes the smaller of n and maximum, then the larger of that and minimum. For n 15,
            // minimum 0 and maximum 10, min(10, 15) = 10 and then max(0, 10) = 10. If minimum
            // exceeds maximum, minimum wins.
            return num(Math.max(number(a, 1), Math.min(number(a, 2), number(a, 0))));
        }
    }
}
