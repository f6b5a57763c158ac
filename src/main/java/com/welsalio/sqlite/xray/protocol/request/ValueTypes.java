/*
 * Gives the four value-kind byte codes a name table built once when the class loads. decodeNames
 * fills the table slot by slot, and name indexes into it, so each code from 0 to 3 reads its own
 * entry.
 */
package com.welsalio.sqlite.xray.protocol.request;

public final class ValueTypes {

    public static final byte NONE = 0;
    public static final byte TextValue = 1;
    public static final byte BinaryValue = 2;
    public static final byte NullValue = 3;

    private ValueTypes() {
    }

    /**
     * Assigned during static initialization, so the table is complete before any caller can reach
     * it through name.
     */
    public static final String[] names = decodeNames();

    // Decodes the obfuscated type names, one string after another
    private static String[] decodeNames() {
        // state starts at -1 so the first pass takes the default branch and writes slot 0. The
        // states then step through 0, 1 and 2 to fill slots 1, 2 and 3, and state 2 leaves the
        // loop.
        int state = -1;
        String encoded = "";
        String[] decoded = new String[4];
        int index = 0;
main:
        while (true) {
            char[] chars = encoded.toCharArray();
            int position = 0;
            do {
                // Each character is XORed with one of five keys picked by its position modulo 5,
                // so position 7 uses the key for remainder 2.
                switch (position % 5) {
                    case 0:
                        chars[position] ^= 'A';
                        break;
                    case 1:
                        chars[position] ^= 'h';
                        break;
                    case 2:
                        chars[position] ^= 'u';
                        break;
                    case 3:
                        chars[position] ^= 12;
                        break;
                    default:
                        chars[position] ^= 'E';
                }

                position++;
            } while (position < chars.length);

            String plain = (new String(chars)).intern();
            switch (state) {
                case 0:
                    decoded[index] = plain;
                    encoded = "";
                    index = 2;
                    state = 1;
                    break;
                case 1:
                    decoded[index] = plain;
                    encoded = "";
                    index = 3;
                    state = 2;
                    break;
                case 2:
                    decoded[index] = plain;
                    break main;
                default:
                    decoded[index] = plain;
                    encoded = "";
                    index = 1;
                    state = 0;
            }
        }
        return decoded;
    }

    /**
     * Expects 0 to 3: name(TextValue) returns names[1], and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String name(int index) {
        return names[index];
    }
}
