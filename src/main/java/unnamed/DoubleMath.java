/*
 * Computes the arctangent, the two-argument arctangent and the natural logarithm in double
 * precision, each with its own argument reduction and series or rational approximation, and also
 * converts degrees to radians. atan2 picks the quadrant and hands the ratio to arctan, and
 * lnPositive recurses once on the reciprocal for inputs above 1.
 */
package unnamed;

// Some doubles for trig. functions...
public final class DoubleMath
{
    public static double arctan(double x) {
        boolean neg = false;
        boolean reverse = false;
        int r = 0;
        double y;

        // Folding the sign and the reciprocal brings x into [0, 1]; neg and reverse undo these
        // folds after the approximation.
        if (x < 0) {
            x = -x;
            neg = true;
        }

        if (x > 1) {
            x = 1 / x;
            reverse = true;
        }

        // Each pass maps x to (x·c − 1)/(x + c), where c is the constant in the loop body, and r
        // counts the passes so a fixed angle can be added back once per pass.
        while (x > 0.2617993877991494) {
            r++;
            y = x * 1.7320508075688772;
            y -= 1;
            x = y * (1 / (x + 1.7320508075688772));
        }
        double x2 = x * x;
        y = 0.55913709 / (x2 + 1.4087812);
        y += 0.60310579;
        y -= x2 * 0.05160454;
        y *= x;

        while (r > 0) {
            y += 0.5235987755982988;
            r--;
        }

        if (reverse) {
            y = 1.5707963267948966 - y;
        }
        if (neg) {
            y = -y;
        }

        return y;
    }

    public static double atan2(double y, double x) {
        if (y == 0. && x == 0.) {
            return 0;
        }
        if (x > 0.) {
            return arctan(y / x);
        }

        // For negative x the result is moved into the left half-plane with Math.PI; using −y/x
        // keeps the argument to arctan non-negative when y ≥ 0.
        if (x < 0.) {
            if (y < 0.) {
                return -(Math.PI - arctan(y / x));
            }
            return Math.PI - arctan(-y / x);
        }

        if (y < 0.) return -1.5707963267948966;

        return 1.5707963267948966;
    }

    public static double lnPositive(double x) {
        // Check for zero or negative.
        if (!(x > 0)) {
            return Double.NaN;
        }
        // Values above 1 use ln x = -ln(1/x), so x is doubled at least once below.
        if (x > 1) {
            return -lnPositive(1 / x);
        }

        double y = 0;
        double m;

        int doublings = 0;
        // Doubling leaves x in (1, 2], and the single halving below is why doublings drops by one;
        // e.g. 0.25 becomes 2.0 after three doublings.
        while (x > 0 && x <= 1) {
            x *= 2;
            doublings++;
        }

        x = x / 2;
        // Twice the sum of m^n/n over odd n up to 49 is ln((1 + m)/(1 − m)), which equals ln x for
        // this m.
        m = (x - 1) / (x + 1);

        long n = 1L;
        double num = m;
        double x2 = m * m;
        double sum = num / n;

        while (n < 50) {
            y += sum;
            num *= x2;
            n += 2L;
            sum = num / n;
        }

        double out = y * 2;
        doublings--;

        int a = 0;
        while (a < doublings) {
            out += -0.6931471805599453;
            a++;
        }

        return out;
    }

    public static double toRadians(double degrees) {
        return (degrees * Math.PI) / 180;
    }

}
