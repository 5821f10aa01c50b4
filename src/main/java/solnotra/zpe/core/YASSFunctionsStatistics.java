/*
 * Computes summary statistics over script numbers. Most functions collect their input into a
 * double array with numbers(a) and reduce it, either with streams or after sorting. The mean
 * helper is shared by calculate_mean and calculate_standard_deviation. calculate_percentile reads
 * a list and a percentage instead, and calculate_linear_interpolation takes three plain numbers.
 * All of them return a NUMBER through StatisticsFunction.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal functions of the Statistics category. Most take either one list of numbers or the
 * numbers themselves as separate arguments.
 */
final class YASSFunctionsStatistics {

    private YASSFunctionsStatistics() {
    }

    static List<YASSFunctions> functions() {
        return List.of(new calculate_minimum(), new calculate_maximum(), new calculate_mean(), new calculate_mode(),
                new calculate_median(), new calculate_percentile(), new calculate_standard_deviation(),
                new calculate_linear_interpolation());
    }

    abstract static class StatisticsFunction extends YASSFunctions {
        StatisticsFunction(String parameters, int minimumArguments, String entry) {
            super("Statistics", parameters, NUMBER, minimumArguments, entry);
        }
    }

    private static final String VALUES = "(list numbers | number n, ...)";

    private static double mean(double[] v) {
        // The sum divided by the count. For an empty array this is 0.0 / 0, which is NaN in Java.
        return Arrays.stream(v).sum() / v.length;
    }

    static final class calculate_minimum extends StatisticsFunction {
        calculate_minimum() {
            super(VALUES, 1, "Returns the smallest of the numbers.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // OptionalDouble.getAsDouble throws NoSuchElementException when there are no numbers.
            return num(Arrays.stream(numbers(a)).min().getAsDouble());
        }
    }

    static final class calculate_maximum extends StatisticsFunction {
        calculate_maximum() {
            super(VALUES, 1, "Returns the largest of the numbers.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            return num(Arrays.stream(numbers(a)).max().getAsDouble());
        }
    }

    static final class calculate_mean extends StatisticsFunction {
        calculate_mean() {
            super(VALUES, 1, "Returns the mean (average) of the numbers.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            return num(mean(numbers(a)));
        }
    }

    static final class calculate_mode extends StatisticsFunction {
        calculate_mode() {
            super(VALUES, 1, "Returns the number that occurs most often; of numbers occurring equally often, the first one given.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // LinkedHashMap keeps the order in which numbers first appear. The strict > below
            // relies on this to keep the earliest of tied numbers: 3, 1, 1, 3 counts both twice
            // and returns 3.
            Map<Double, Integer> counts = new LinkedHashMap<>();
            for (double d : numbers(a)) {
                counts.merge(d, 1, Integer::sum);
            }
            double mode = 0;
            int best = 0;
            for (Map.Entry<Double, Integer> e : counts.entrySet()) {
                if (e.getValue() > best) {
                    best = e.getValue();
                    mode = e.getKey();
                }
            }
            return num(mode);
        }
    }

    static final class calculate_median extends StatisticsFunction {
        calculate_median() {
            super(VALUES, 1, "Returns the median of the numbers: the middle one once sorted, or the mean of the two middle ones.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            double[] v = numbers(a);
            Arrays.sort(v);
            int mid = v.length / 2;
            // An odd count takes the middle element: 5, 1, 3 sorts to 1, 3, 5 and gives v[1] = 3.
            // An even count averages the two around mid: 4, 1, 3, 2 gives (2 + 3) / 2 = 2.5.
            return num(v.length % 2 == 1 ? v[mid] : (v[mid - 1] + v[mid]) / 2);
        }
    }

    static final class calculate_percentile extends StatisticsFunction {
        calculate_percentile() {
            super("(list numbers, number percent)", 2, "Returns the value below which the given percentage (0 to 100) of the numbers "
                    + "fall, interpolating linearly between the two nearest numbers (50 gives the median).");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            ZPEList l = list(a, 0);
            double p = number(a, 1);
            if (p < 0 || p > 100) {
                throw new ZPERuntimeException("calculate_percentile needs a percentage from 0 to 100.");
            }
            // Wrapping the list as the only argument lets numbers read its elements the same way
            // as in the single-list form of the other functions.
            double[] v = numbers(new ZPEType[]{l});
            Arrays.sort(v);
            // rank is a position in the sorted array from 0 to length - 1, and the result
            // interpolates between the entries at its floor and its ceiling. For 10, 20, 30, 40
            // and p 50, rank is 1.5, giving 20 + 0.5 * (30 - 20) = 25. For p 100, rank is 3, low
            // equals high, and 40 is returned.
            double rank = p / 100 * (v.length - 1);
            int low = (int) Math.floor(rank);
            int high = (int) Math.ceil(rank);
            return num(v[low] + (rank - low) * (v[high] - v[low]));
        }
    }

    static final class calculate_standard_deviation extends StatisticsFunction {
        calculate_standard_deviation() {
            super(VALUES, 1, "Returns the (population) standard deviation of the numbers: the square root of the mean squared distance from their mean.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            double[] v = numbers(a);
            double m = mean(v);
            // Divides by the count, not count - 1. For 2, 4, 4, 4, 5, 5, 7, 9 the mean is 5 and
            // the squared distances sum to 32, so the result is sqrt(32 / 8) = 2.
            return num(Math.sqrt(Arrays.stream(v).map(x -> (x - m) * (x - m)).sum() / v.length));
        }
    }

    static final class calculate_linear_interpolation extends StatisticsFunction {
        calculate_linear_interpolation() {
            super("(number start, number end, number fraction)", 3,
                    "Returns the value the fraction of the way from start to end: start + (end - start) * fraction.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            double start = number(a, 0);
            // The fraction is not limited to 0 to 1: with start 10 and end 20, a fraction of 0.25
            // gives 12.5 and a fraction of 1.5 gives 25.
            return num(start + (number(a, 1) - start) * number(a, 2));
        }
    }
}
