/*
 * A TextView transformation that shows each character with code 0–255 as '*' while the stored text
 * stays unchanged; the parent maps each char in getOriginal to the char at the same index in
 * getReplacement.
 */
package com.velneren.chat.utils;

import android.text.method.ReplacementTransformationMethod;

public class WordReplacement extends ReplacementTransformationMethod {

    String strWord = null;

    protected char[] getOriginal()//实现父类方法，设置要被替换的字符
    {
        strWord = "";
        // Builds the 256-character source string again on every call by concatenating in a loop.
        for (char i = 0; i < 256; i++) {
            strWord += String.valueOf(i);
        }
        return strWord.toCharArray();
    }

    protected char[] getReplacement() { // 实现父类方法，设置替换后的字符
        char[] charReplacement = new char[500];
        for (int i = 0; i < 500; i++)
            charReplacement[i] = '*';
        return charReplacement;
    }
}
