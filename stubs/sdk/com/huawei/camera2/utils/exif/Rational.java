package com.huawei.camera2.utils.exif;

/**
 * Stand-in for com.huawei.camera2.utils.exif.Rational (served by no registry): an EXIF rational,
 * numerator over denominator.
 */
public class Rational {
    private final long numerator;
    private final long denominator;

    public Rational(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public long getNumerator() {
        return numerator;
    }

    public long getDenominator() {
        return denominator;
    }
}
