/*
 * Shortens a numeric count string, using "k" for thousands, "w" for tens of thousands, and "99w+"
 * from one million up.
 */
package com.velneren.chat.utils;

import java.text.DecimalFormat;

public class CommonUtils {
    //一万
    private static final int TEN_THOUSAND = 10000;

    //一千
    private static final int ONE_THOUSAND = 1000;

    //一百万
    private static final int ONE_MILLION = 1000000;

    /**
     * 转换为相对数 例如999 - 999 1000 - 1k  100000 - 10w
     *
     * @param num_str 未处理的字符串
     * @return 转换后的字符串
     */
    public static String relativeNumber(String num_str) {
        // Null, empty, and unparsable input ("12.5", or a value beyond int range) all yield "0".
        if (num_str == null || num_str.equals("")) {
            return "0";
        }

        int num = 0;
        try {
            num = Integer.parseInt(num_str);
        } catch (Exception e) {
            return "0";
        }
        // "0.#" keeps at most one decimal and drops a trailing zero, for example 1000 → "1k", 1500
        // → "1.5k", 12345 → "1.2w". Negative numbers fall through to the last branch unchanged.
        DecimalFormat decimalFormat = new DecimalFormat("0.#");
        if (num >= ONE_MILLION) {
            return "99w+";
        } else if (num >= TEN_THOUSAND) {
            return decimalFormat.format(num / (double) TEN_THOUSAND) + "w";
        } else if (num >= ONE_THOUSAND) {
            return decimalFormat.format(num / (double) ONE_THOUSAND) + "k";
        } else {
            return "" + num;
        }
    }
}
