/*
 * Represents decimal numbers as a long mantissa times ten to a long exponent, with arithmetic,
 * comparison, parsing, formatting and transcendental functions on top. add and the comparison
 * methods line up exponents by scaling one mantissa by ten at a time; multiply shrinks its
 * operands until the product fits in a long; divide does digit-by-digit long division. sin, cos,
 * exp and ln sum fixed-length series, sqrt runs Newton steps, and atan reduces its argument with
 * constants built in the static initializer. Arithmetic returns new objects, but toString and
 * normalize rewrite the receiver's fields in place without changing its value.
 */
package unnamed;

public final class ScaledDecimal
{
    /**
     * The value is mantissa × 10^exponent; e.g. (12345, −2) is 123.45.
     */
    private long mantissa;
    private long exponent;
    /**
     * A mantissa whose magnitude is below this can be multiplied by 10 without overflowing a long.
     * Above it, the alignment loops divide the other mantissa by 10 instead, dropping its last
     * digit.
     */
    private long tolerance = (Long.MAX_VALUE / 100);

    /**
     * Marks an undefined result; toString recognises it by its exact mantissa and exponent, and
     * methods hand out copies of it.
     */
    private static final ScaledDecimal NAN = new ScaledDecimal(Long.MAX_VALUE, Long.MAX_VALUE);
    private static ScaledDecimal SQRT3 = new ScaledDecimal(1732050807568877294L, -18L);
    public static final ScaledDecimal PI = new ScaledDecimal(3141592653589793238L, -18L);
    private static ScaledDecimal ZERO = new ScaledDecimal();
    public static final ScaledDecimal ONE = new ScaledDecimal(1);
    private static ScaledDecimal HALF_PI, SIXTH_PI, TWELFTH_PI;
    public static final ScaledDecimal TAU;
    private static ScaledDecimal NEG_LN2;

    /**
     * HALF_PI, SIXTH_PI and TWELFTH_PI come from dividing PI and TAU from doubling it, so they
     * carry PI's digits as rounded by divide. sin and cos use PI and TAU; atan and atan2 use the
     * others.
     */
    static
    {
        ScaledDecimal e = new ScaledDecimal(271828182845904512L, -17L);
        ScaledDecimal ln10 = new ScaledDecimal(2302585092994045684L, -18L);

        HALF_PI = PI.divideLong(2L);
        HALF_PI.divideLong(2L);

        SIXTH_PI = HALF_PI.divideLong(3L);
        TWELFTH_PI = SIXTH_PI.divideLong(2L);

        TAU = PI.multiplyLong(2L);
        PI.multiplyLong(4L);

        NEG_LN2 = new ScaledDecimal(-6931471805599453094L, -19L);
    }

    public ScaledDecimal()
    {
        this.exponent = 0L;
        this.mantissa = 0L;
    }

    public ScaledDecimal(long mantissa)
    {
        this.mantissa = mantissa;
        this.exponent = 0L;
    }

    /**
     * A zero mantissa always gets exponent 0, so every zero built here has identical fields.
     */
    public ScaledDecimal(long mantissa, long exponent)
    {
        this.mantissa = mantissa;

        if (this.mantissa == 0L)
        {
            this.exponent = 0L;
        }
        else
        {
            this.exponent = exponent;
        }
    }

    private ScaledDecimal(ScaledDecimal that)
    {
        this.mantissa = that.mantissa;

        if (this.mantissa == 0L)
        {
            this.exponent = 0L;
        }
        else
        {
            this.exponent = that.exponent;
        }
    }

    public final long toLong()
    {
        long e = this.exponent;
        long m = this.mantissa;

        // A negative exponent truncates toward zero through integer division, e.g. (1234, −2)
        // gives 12; a positive exponent appends zeros, e.g. (12, 2) gives 1200.
        while (e != 0L)
        {
            if (e < 0L)
            {
                m = m / 10L;
                e++;
            }
            else
            {
                m = m * 10L;
                e--;
            }
        }

        return m;
    }

    public final String toString()
    {
        // Check for NaN.
        boolean nan = (mantissa == NAN.mantissa && exponent == NAN.exponent);
        if (nan) return "NaN";

        // Strips trailing zeros from the receiver itself, so len counts only significant digits;
        // the value is unchanged.
        normalize();
        Long mLong = new Long(mantissa);

        String m = mLong.toString();
        int len = m.length();

        boolean neg = false;
        if (mantissa < 0)
        {
            neg = true;
            m = m.substring(1, len);
            len--;
        }

        StringBuffer sb = new StringBuffer();

        // With a negative exponent the point goes exp digits from the right, padded with zeros
        // when needed: (12345, −2) gives "123.45" and (5, −3) gives "0.005".
        if (exponent < 0)
        {
            int exp = (int)Math.abs(exponent);
            if (exp < len)
            {
                sb.append(m.substring(0, len - exp));
                sb.append(".");
                sb.append(m.substring(len - exp));
            }
            else
            {
                sb.append(m);
                for (int a = 0; a < exp - len; a++)
                {
                    sb.insert(0, "0");
                }
                sb.insert(0, "0.");
            }

        }
        else
        {
            // With a non-negative exponent, more than six total digits switch to scientific form,
            // e.g. (123, 5) gives "1.23E7" and (5, 7) gives "5.0E7". Otherwise zeros are appended,
            // e.g. (12, 2) gives "1200".
            if (len + exponent > 6L)
            {
                sb.append(m.charAt(0));
                if (m.length() > 1)
                {
                    sb.append(".");
                    sb.append(m.substring(1));
                }
                else
                {
                    sb.append(".0");
                }
                sb.append(new StringBuffer().append("E").append(len - 1 + exponent).toString());
            }
            else
            {
                sb.append(m);
                for (int a = 0; a < exponent; a++)
                {
                    sb.append("0");
                }
            }
        }

        String out = sb.toString();
        if (neg) out = new StringBuffer().append("-").append(out).toString();

        return out;
    }

    public final ScaledDecimal add(ScaledDecimal that)
    {
        // Adding zero returns a copy.
        if (that.isApproxEqual(ZERO))
        {
            // Adding zero skips alignment and returns a copy of this value.
            return new ScaledDecimal(this);
        }

        // Normalize the mantissa and exponent to compensate.
        long e1 = this.exponent;
        long e2 = that.exponent;
        long m1 = this.mantissa;
        long m2 = that.mantissa;

        // Aligns the exponents, e.g. 1.5 (15, −1) plus 2 (2, 0): m2 is below tolerance, so it
        // becomes 20 with exponent −1, and the sum is (35, −1) = 3.5. Once a mantissa reaches
        // tolerance, the side with the smaller exponent is divided instead and loses its low
        // digits.
        while (e1 != e2)
        {
            if (e1 > e2)
            {
                if (Math.abs(m1) < tolerance)
                {
                    m1 *= 10L;
                    e1--;
                }
                else
                {
                    m2 /= 10L;
                    e2++;
                }
            }
            else if (e1 < e2)
            {
                if (Math.abs(m2) < tolerance)
                {
                    m2 *= 10L;
                    e2--;
                }
                else
                {
                    m1 /= 10L;
                    e1++;
                }
            }
        }

        // Check for overflow.
        if ((m1 > 0 && m2 > Long.MAX_VALUE - m1) || (m1 < 0 && m2 < Long.MIN_VALUE - m1))
        {
            // If the sum would overflow, both mantissas lose a digit and the shared exponent rises
            // once. If it still overflows, the checks below return a NaN copy.
            m1 /= 10L;    // Shift right to prevent overflow.
            e1++;
            m2 /= 10L;
        }

        if (m1 > 0)
        {
            if (m2 > Long.MAX_VALUE - m1)
            {
                return new ScaledDecimal(NAN);
            }
        }
        if (m1 < 0L)
        {
            if (m2 < Long.MIN_VALUE - m1)
            {
                return new ScaledDecimal(NAN);
            }
        }

        return new ScaledDecimal(m1 + m2, e1);
    }

    public final ScaledDecimal subtract(ScaledDecimal that)
    {
        if (that.isApproxEqual(ZERO))
        {
            return new ScaledDecimal(this.mantissa, this.exponent);
        }

        // Subtraction is addition of the value with its mantissa negated.
        return add(new ScaledDecimal(-that.mantissa, that.exponent));
    }

    public final ScaledDecimal multiplyLong(long l)
    {
        return multiply(new ScaledDecimal(l, 0L));
    }

    public final ScaledDecimal multiply(ScaledDecimal that)
    {
        // Returning early for zero operands also keeps Long.MAX_VALUE / m and / m2 below from
        // dividing by zero.
        if (that.isApproxEqual(ZERO) || this.isApproxEqual(ZERO))
        {
            return new ScaledDecimal(ZERO);
        }

        if (that.isApproxEqual(ONE))
        {
            return new ScaledDecimal(this);
        }

        // Normalize the mantissa and exponent to compensate.
        long e = this.exponent;
        long m = this.mantissa;
        long e2 = that.exponent;
        long m2 = that.mantissa;

        // Each flag starts true and turns false when its mantissa was negative. The mantissas are
        // made positive for the overflow test, and their signs are restored before multiplying.
        boolean neg = true;
        if (m < 0L)
        {
            neg = !neg;
            m = -m;
        }
        boolean neg2 = true;
        if (m2 < 0L)
        {
            neg2 = !neg2;
            m2 = -m2;
        }

        // Check for overflow.
        while (true)
        {
            // Divides the larger mantissa by 10 and raises its exponent until the product fits.
            // With both mantissas at 4×10^9, the first pass gives m = 4×10^8; then MAX/m ≥ m2, and
            // the product 1.6×10^18 fits.
            boolean shiftDone = false;

            if (m2 > m)
            {
                if ((Long.MAX_VALUE / m) < m2)
                {
                    shiftDone = true;
                    m2 /= 10L;
                    e2++;
                }
            }
            else
            {
                if ((Long.MAX_VALUE / m2) < m)
                {
                    shiftDone = true;
                    m /= 10L;
                    e++;
                }
            }

            if (!shiftDone)
            {
                break;
            }
        }

        if (!neg)
        {
            m = -m;
        }
        if (!neg2)
        {
            m2 = -m2;
        }

        e = e + e2;
        m = m * m2;

        return new ScaledDecimal(m, e);
    }

    public final ScaledDecimal divideLong(long l)
    {
        return divide(new ScaledDecimal(l, 0L));
    }

    public final ScaledDecimal divide(ScaledDecimal that)
    {
        // A divisor approximately equal to one returns a copy; this test runs before the zero
        // checks.
        if (that.isApproxEqual(ONE))
        {
            return new ScaledDecimal(this);
        }

        long n = this.exponent;
        long d = that.exponent;

        long denom = that.mantissa;
        if (denom == 0L)
        {
            return new ScaledDecimal(NAN);
        }

        long numer = this.mantissa;
        if (numer == 0L)
        {
            return new ScaledDecimal(ZERO);
        }

        // Long division: each pass adds the integer quotient to ret and keeps the remainder. It
        // then scales the remainder by 10 (lowering n) and ret by 10 for the next digit. For 1 /
        // 4, ret goes 0, 2, 20, 25 while n drops to −2, giving (25, −2) = 0.25.
        long ret = 0L;

        while (true)
        {
            ret += (numer / denom);
            numer %= denom;

            if (numer == 0L) break;
            // Stops when one more multiplication of ret by 10 could overflow.
            if (Math.abs(ret) > (Long.MAX_VALUE / 10))
            {
                break;
            }

            // Shift remainder.
            if (Math.abs(numer) > (Long.MAX_VALUE / 10L))
            {
                // When the remainder is too large to scale, the denominator loses a digit instead.
                // Raising d lowers the exponent n − d just as lowering n would.
                denom /= 10L;
                d++;
            }
            else
            {
                numer *= 10L;
                n--;
            }

            ret = ret * 10L;
        }

        ScaledDecimal out = new ScaledDecimal(ret, n - d);
        out.normalize();

        return out;
    }

    private void normalize()
    {
        // Zero is skipped because 0 % 10 is 0 and the loop would never end.
        if (mantissa == 0L) return;

        while (mantissa % 10L == 0L)
        {
            mantissa /= 10L;
            exponent++;
        }
    }

    private boolean isGreaterThan(ScaledDecimal that)
    {
        long e1 = this.exponent;
        long e2 = that.exponent;
        long m1 = this.mantissa;
        long m2 = that.mantissa;

        // Uses the same alignment as add, then compares the aligned mantissas, so digits dropped
        // while aligning do not count.
        while (e1 != e2)
        {
            if (e1 > e2)
            {
                if (Math.abs(m1) < tolerance)
                {
                    m1 *= 10L;
                    e1--;
                }
                else
                {
                    m2 /= 10L;
                    e2++;
                }
            }
            else if (e1 < e2)
            {
                if (Math.abs(m2) < tolerance)
                {
                    m2 *= 10L;
                    e2--;
                }
                else
                {
                    m1 /= 10L;
                    e1++;
                }
            }
        }

        if (m1 > m2) return true;
        return false;
    }

    private boolean isLessThan(ScaledDecimal that)
    {
        long e1 = this.exponent;
        long e2 = that.exponent;
        long m1 = this.mantissa;
        long m2 = that.mantissa;

        // Mirrors isGreaterThan with the opposite comparison.
        while (e1 != e2)
        {
            if (e1 > e2)
            {
                if (Math.abs(m1) < tolerance)
                {
                    m1 *= 10L;
                    e1--;
                }
                else
                {
                    m2 /= 10L;
                    e2++;
                }
            }
            else if (e1 < e2)
            {
                if (Math.abs(m2) < tolerance)
                {
                    m2 *= 10L;
                    e2--;
                }
                else
                {
                    m1 /= 10L;
                    e1++;
                }
            }
        }

        if (m1 < m2) return true;
        return false;
    }

    private boolean isApproxEqual(ScaledDecimal that)
    {
        long e1 = this.exponent;
        long e2 = that.exponent;
        long m1 = this.mantissa;
        long m2 = that.mantissa;

        // Equal fields or two zero mantissas match at once; exponents more than 20 apart count as
        // different without aligning.
        if (m1 == 0L && m2 == 0L) return true;
        if (m1 == m2 && e1 == e2) return true;

        // Check the difference in exponents to see whether comparison is worthwhile.
        long diff = e1 - e2;
        if (diff < -20L || diff > 20L) return false;

        while (e1 != e2)
        {
            if (e1 > e2)
            {
                if (Math.abs(m1) < tolerance)
                {
                    m1 *= 10L;
                    e1--;
                }
                else
                {
                    m2 /= 10L;
                    e2++;
                }
            }
            else if (e1 < e2)
            {
                if (Math.abs(m2) < tolerance)
                {
                    m2 *= 10L;
                    e2--;
                }
                else
                {
                    m1 /= 10L;
                    e1++;
                }
            }
        }

        // Compares after alignment, e.g. (1, 0) against (10, −1): m1 is scaled to 10 with exponent
        // −1 and matches m2.
        if (m1 == m2) return true;

        return false;
    }

    private ScaledDecimal negate()
    {
        return new ScaledDecimal(-mantissa, exponent);
    }

    public static ScaledDecimal sin(ScaledDecimal x)
    {
        // Developed from the Taylor series.
        // Normalize x to stay within the -PI-PI range.
        while (x.isGreaterThan(PI))
        {
            // Range reduction adds or subtracts TAU until x lies within [−PI, PI].
            x = x.subtract(TAU);
        }
        while (x.isLessThan(PI.negate()))
        {
            x = x.add(TAU);
        }

        // Builds the odd powers up to x^11, each from the previous one with two multiplications.
        ScaledDecimal nx3 = x.multiply(x.multiply(x));
        ScaledDecimal nx5 = x.multiply(x.multiply(nx3));
        ScaledDecimal nx7 = x.multiply(x.multiply(nx5));
        ScaledDecimal nx9 = x.multiply(x.multiply(nx7));
        ScaledDecimal nx11 = x.multiply(x.multiply(nx9));

        // The divisors are 3!, 5!, 7!, 9! and 11!, the Taylor coefficients of sin, with
        // alternating signs in the sum below.
        ScaledDecimal term3 = nx3.divideLong(6L);
        ScaledDecimal term5 = nx5.divideLong(120L);
        ScaledDecimal term7 = nx7.divideLong(5040L);
        ScaledDecimal term9 = nx9.divideLong(362880L);
        ScaledDecimal term11 = nx11.divideLong(39916800L);

        ScaledDecimal out = x.subtract(term3).add(term5).subtract(term7).add(term9).subtract(term11);
        // Check to see if out is greater than 1 or less than -1 and if so return 1 or -1.
        if (out.isLessThan(new ScaledDecimal(-999999L, -6L)))
        {
            // Results beyond ±0.999999 are clamped to ±1, and results inside (−0.0005, 0.0005) are
            // replaced by exactly 0.
            out = new ScaledDecimal(-1);
        }
        else if (out.isGreaterThan(new ScaledDecimal(999999L, -6L)))
        {
            out = new ScaledDecimal(1);
        }

        if (out.isGreaterThan(new ScaledDecimal(-5L, -4L)) && out.isLessThan(new ScaledDecimal(5L, -4L)))
        {
            out = new ScaledDecimal(0);
        }

        return out;
    }

    public static ScaledDecimal cos(ScaledDecimal x)
    {
        // Normalize x to -PI..PI.
        while (x.isGreaterThan(PI))
        {
            x = x.subtract(TAU);
        }
        while (x.isLessThan(PI.negate()))
        {
            x = x.add(TAU);
        }

        // Developed from the Taylor series.
        ScaledDecimal x2 = x.multiply(x);
        // Even powers up to x^10 with divisors 2! to 10!; clamping and snapping to zero follow as
        // in sin.
        ScaledDecimal x4 = x2.multiply(x2);
        ScaledDecimal x6 = x2.multiply(x4);
        ScaledDecimal x8 = x4.multiply(x4);
        ScaledDecimal x10 = x8.multiply(x2);

        ScaledDecimal term2 = x2.divideLong(2L);
        ScaledDecimal term4 = x4.divideLong(24L);
        ScaledDecimal term6 = x6.divideLong(720L);
        ScaledDecimal term8 = x8.divideLong(40320L);
        ScaledDecimal term10 = x10.divideLong(3628800L);

        ScaledDecimal out = ONE.subtract(term2).add(term4).subtract(term6).add(term8).subtract(term10);
        // Check to see if out is greater than 1 or less than -1 and if so return 1 or -1.
        if (out.isLessThan(new ScaledDecimal(-999999L, -6L)))
        {
            out = new ScaledDecimal(-1);
        }
        else if (out.isGreaterThan(new ScaledDecimal(999999L, -6L)))
        {
            out = new ScaledDecimal(1);
        }

        if (out.isGreaterThan(new ScaledDecimal(-5L, -4L)) && out.isLessThan(new ScaledDecimal(5L, -4L)))
        {
            out = new ScaledDecimal(0);
        }
        return out;
    }

    public static ScaledDecimal sqrt(ScaledDecimal x)
    {
        // Newton-Raphson method.
        if (x.isLessThan(ZERO))
        {
            // Negatives give NaN, and zero and one are returned directly; zero must be caught
            // before ONE.divide(x) below.
            return new ScaledDecimal(NAN);
        }
        if (x.isApproxEqual(ZERO))
        {
            return new ScaledDecimal(ZERO);
        }
        if (x.isApproxEqual(ONE))
        {
            return new ScaledDecimal(ONE);
        }

        boolean inverted = false;
        // Invert x if smaller than 1.
        if (x.isLessThan(ONE))
        {
            // Values below one are inverted so the reduction sees x ≥ 1; the root is inverted back
            // at the end.
            x = ONE.divide(x);
            inverted = true;
        }

        // Normalize.
        long exp = x.exponent / 2L;
        // Half the exponent is moved into exp, and rem keeps a leftover exponent of 0 or ±1,
        // because long division truncates toward zero. E.g. (12345, −2) gives exp −1 and rem
        // 12345.
        ScaledDecimal rem = new ScaledDecimal(x.mantissa, (x.exponent - (exp << 1)));
        int norms = 0;
        // Each division by 16 is undone by a factor of 4 on the root. E.g. (400, 0) has exp 0, and
        // rem 400 becomes 25 then 1.5625 with norms 2. The Newton steps give about 1.25, and
        // multiplying by 4 twice gives 20.
        while (rem.isGreaterThan(new ScaledDecimal(16L)))
        {
            rem = rem.divideLong(16L);
            norms++;
        }

        ScaledDecimal root = new ScaledDecimal(2);
        // Runs five fixed Newton steps, root = (root + rem/root)/2, starting from 2.
        for (int a = 5; a > 0; a--)
        {
            root = root.add(rem.divide(root));
            root = root.divideLong(2L);
        }

        while (norms > 0)
        {
            norms--;
            root = root.multiplyLong(4L);
        }

        // Restores the removed half exponent by editing the new root's field directly.
        root.exponent = (root.exponent + exp);

        if (inverted)
        {
            root = ONE.divide(root);
        }

        return root;
    }

    public static ScaledDecimal parse(String value, int radix)
    {
        int i;
        boolean minus = false;

        if ((value.charAt(i = 0) == (char)45))
        {
            // The first character is dropped and recorded in minus, so the remaining digits are
            // parsed unsigned.
            value = value.substring(1);
            minus = true;
        }

        int point = value.indexOf(".");
        long exp = 0;

        int epos = value.indexOf('E');
        if (epos == -1)
        {
            epos = value.indexOf('e');
        }

        if (epos != -1)
        {
            // The part after E or e becomes the starting exponent and is cut off the string.
            exp = Long.parseLong(new String(value.substring(epos + 1)));
            value = value.substring(0, epos);
        }

        if (point != -1)
        {
            for (i = point + 1; i < value.length(); i++)
            {
                if (!Character.isDigit(value.charAt(i))) break;
                exp--;
            }

            // Each digit after the point lowered exp, and the point is now removed. E.g. "12.5E3"
            // starts at exp 3, drops to 2, and "125" gives (125, 2) = 12500. For "-0.05", "005" is
            // trimmed to "5" with exp −2, giving (−5, −2).
            value = new StringBuffer().append(value.substring(0, point)).append(value.substring(point + 1)).toString();

            // Remove leading zeros - to avoid Long parse exceptions.
            while (value.length() > 1 && value.charAt(0) == '0' && value.charAt(1) != '.')
            {
                value = value.substring(1);
            }
        }

        long m = 0L;

        // Test to see if the value can be parsed as a long and try/catch on value size.
        int len = value.length();
        StringBuffer check = new StringBuffer(value);

        // Trailing digits are dropped until Long.parseLong succeeds. More than 20 characters are
        // trimmed without trying to parse. exp rises by one for every dropped digit; a non-digit
        // is not dropped but makes the input invalid.
        for (; ;)
        {
            if (!Character.isDigit(check.charAt(len - 1)))
            {
                throw new NumberFormatException(value);
            }
            // E.g. a 25-digit string loses 5 digits without parsing, raising exp by 5; each failed
            // Long.parseLong then drops one more trailing digit.
            if (len > 20)
            {
                check = check.deleteCharAt(len - 1);
                exp++;
                len--;
            }
            else
            {
                try
                {
                    m = Long.parseLong(check.toString(), 10);
                    if (minus)
                    {
                        m = -m;
                    }
                    break;
                }
                catch (Exception e)
                {
                    check = check.deleteCharAt(len - 1);
                    exp++;
                    len--;
                }
            }
        }

        // Normalizing strips trailing zeros, e.g. "1500" becomes (15, 2).
        ScaledDecimal out = new ScaledDecimal(m, exp);
        out.normalize();

        return out;
    }

    public static ScaledDecimal atan(ScaledDecimal x)
    {
        // Argument reduction followed by a rational approximation.
        boolean neg = false;
        boolean reverse = false;
        int r = 0;

        // Negatives and values above one are folded into [0, 1] using atan(−x) = −atan(x) and
        // atan(x) = HALF_PI − atan(1/x). The flags undo these folds at the end.
        if (x.isLessThan(ZERO))
        {
            x = x.negate();
            neg = true;
        }

        if (x.isGreaterThan(ONE))
        {
            x = ONE.divide(x);
            reverse = true;
        }

        ScaledDecimal y;
        // Each pass maps x to (x·SQRT3 − 1)/(x + SQRT3) until x is at most TWELFTH_PI. r counts
        // the passes so SIXTH_PI can be added back once per pass.
        while (x.isGreaterThan(TWELFTH_PI))
        {
            r++;
            ScaledDecimal inv = ONE.divide(x.add(SQRT3));
            y = x.multiply(SQRT3);
            y = y.subtract(ONE);
            x = y.multiply(inv);
        }

        ScaledDecimal x2 = x.multiply(x);
        // A rational approximation in x² for the reduced x, with the same coefficients as
        // DoubleMath.arctan.
        y = new ScaledDecimal(55913709L, -8L).divide(x2.add(new ScaledDecimal(14087812L, -7L)));
        y = y.add(new ScaledDecimal(60310579L, -8L));
        y = y.subtract(x2.multiply(new ScaledDecimal(5160454L, -8L)));
        y = y.multiply(x);

        while (r > 0)
        {
            y = y.add(SIXTH_PI);
            r--;
        }

        if (reverse)
        {
            y = HALF_PI.subtract(y);
        }
        if (neg)
        {
            y = y.negate();
        }

        return y;
    }

    public static ScaledDecimal atan2(ScaledDecimal y, ScaledDecimal x)
    {
        if (y.isApproxEqual(ZERO) && x.isApproxEqual(ZERO))
        {
            return new ScaledDecimal(ZERO);
        }
        if (x.isGreaterThan(ZERO))
        {
            return atan(y.divide(x));
        }

        if (x.isLessThan(ZERO))
        {
            // For negative x, PI moves the result into the left half-plane: with y < 0 it returns
            // −(PI − atan(y/x)), otherwise PI − atan(−y/x). E.g. y = 0 gives PI.
            if (y.isLessThan(ZERO))
            {
                return PI.subtract(atan(y.divide(x))).negate();
            }
            return PI.subtract(atan(y.divide(x).negate()));
        }

        // x is zero here, so the result is ±HALF_PI according to the sign of y.
        if (y.isLessThan(ZERO)) return HALF_PI.negate();

        return new ScaledDecimal(HALF_PI);
    }

    public static ScaledDecimal exp(ScaledDecimal x)
    {
        // Check for zero.
        if (x.isApproxEqual(ZERO))
        {
            return new ScaledDecimal(ONE);
        }

        ScaledDecimal y = new ScaledDecimal(ONE);
        long n = 2L;
        boolean neg = false;

        // Negative number check.
        if (x.isLessThan(ZERO))
        {
            // Negative input is summed as its magnitude and inverted at the end, so every series
            // term is positive.
            neg = true;
            x = x.negate();
        }

        ScaledDecimal sum = (new ScaledDecimal(x)).divideLong(1);

        // Adds x^k/k! for k from 1 to 48. Each pass adds the current term, then builds the next by
        // multiplying by x and dividing by n. For x = 1 the terms are 1, 1/2, 1/6, and so on.
        while (n < 50)
        {
            y = y.add(sum);
            // Increment power.
            ScaledDecimal m = sum.multiply(x);
            sum = m.divideLong(n);
            n++;
        }

        if (neg) return ONE.divide(y);

        return y;
    }

    private static ScaledDecimal lnPositive(ScaledDecimal x)
    {
        // Check for zero or negative.
        if (!x.isGreaterThan(ZERO))
        {
            return new ScaledDecimal(NAN);
        }

        ScaledDecimal y = new ScaledDecimal(ZERO);
        ScaledDecimal m;

        int doublings = 0;
        // ln passes values that are not greater than one. Doubling until x is no longer below one
        // leaves it in [1, 2), and the halving that follows is why doublings drops by one.
        while (x.isGreaterThan(ZERO) && x.isLessThan(ONE))
        {
            x = x.multiplyLong(2);
            doublings++;
        }

        x = x.divideLong(2);
        // m = (x − 1)/(x + 1); twice the sum of m^n/n over odd n up to 49 is ln x for the halved
        // x.
        m = x.subtract(ONE).divide(x.add(ONE));

        long n = 1L;
        ScaledDecimal num = new ScaledDecimal(m);
        ScaledDecimal x2 = m.multiply(m);
        ScaledDecimal sum = num.divideLong(n);

        while (n < 50)
        {
            y = y.add(sum);
            num = num.multiply(x2);
            n += 2L;
            sum = num.divideLong(n);
        }

        ScaledDecimal out = y.multiplyLong(2);
        doublings--;

        // Adds NEG_LN2 once per remaining doubling. E.g. 0.25 doubles twice to 1, is halved to
        // 0.5, and the result is the series value for 0.5 plus one NEG_LN2.
        int a = 0;
        while (a < doublings)
        {
            out = out.add(NEG_LN2);
            a++;
        }

        return out;
    }

    public static ScaledDecimal ln(ScaledDecimal x)
    {
        // Check for 0 or negative.
        if (!x.isGreaterThan(ZERO))
        {
            return new ScaledDecimal(NAN);
        }

        // Check if =1.
        if (x.isApproxEqual(ONE))
        {
            // Inputs approximately equal to one return zero here. Given exactly 1, lnPositive
            // would halve it to 0.5 without any doubling.
            return new ScaledDecimal(ZERO);
        }

        if (x.isGreaterThan(ONE))
        {
            // Uses ln x = −ln(1/x), so lnPositive only sees values below one.
            x = ONE.divide(x);
            return lnPositive(x).negate();
        }

        return lnPositive(x);
    }

    public static ScaledDecimal toRadians(ScaledDecimal degrees)
    {
        return degrees.multiply(PI).divideLong(180);
    }

    public static ScaledDecimal toDegrees(ScaledDecimal radians)
    {
        return radians.multiplyLong(180).divide(PI);
    }
}
