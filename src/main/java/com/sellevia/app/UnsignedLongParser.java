/*
 * Parses an unsigned 64-bit integer from text and returns its bits in a long, so values above
 * Long.MAX_VALUE come back negative. A leading plus is skipped. A minus or any other non-digit
 * throws NumberFormatException, as do empty input, a bad radix and overflow.
 */
package com.sellevia.app;

// Lee un entero sin signo de 64 bits (como Long.parseUnsignedLong).
public final class UnsignedLongParser {

    public static long parse(CharSequence charSequence, int startIndex, int endIndex, int radix) {
        int len = endIndex - startIndex;

        if (len == 0) {
            throw new NumberFormatException("empty string");
        }
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new NumberFormatException("illegal radix: " + radix);
        }

        // Largest value that can still take another digit. For radix 10 it is 1844674407370955161
        // with remainder 5, so 18446744073709551615 is accepted and 18446744073709551616 throws.
        long maxValue = Long.divideUnsigned(-1L, radix);

        char firstChar = charSequence.charAt(startIndex);
        if (firstChar == '+' && len > 1) {
            startIndex++;
        }

        long result = 0;

        for (int i = startIndex; i < endIndex; i++) {
            char c = charSequence.charAt(i);
            int digit = Character.digit(c, radix);

            if (digit == -1) {
                throw new NumberFormatException(charSequence.toString());
            }

            if (result < 0
                    || result > maxValue
                    || (result == maxValue && digit > Long.remainderUnsigned(-1L, radix))) {
                throw new NumberFormatException("Too large for unsigned long: " + charSequence);
            }

            result = result * radix + digit;
        }

        return result;
    }

    public static long parse(String s) {
        return parse(s, 10);
    }

    public static long parse(String s, int radix) {
        return parse(s, 0, s.length(), radix);
    }
}
