/*
 * Regex helpers that check phone number formats and pull runs of digits out of text.
 */
package com.torvavio.wuliu.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * 手机号码或固定电话(区号可带"-")
     */
    public static boolean isPhoneNum(String num) {
        // matches needs the whole string to fit. A mobile number is 11 digits starting with 1 and
        // then 3-9. A landline is 0, two or three more area digits, an optional "-" and 7 or 8
        // digits, so "010-12345678" passes. A null num throws.
        return num.matches("1[3-9]\\d{9}") || num.matches("0\\d{2,3}-?\\d{7,8}");
    }

    /**
     * 文字中所有连续的数字
     */
    public static List<String> getNumbers(String content) {
        List<String> numbers = new ArrayList<String>();
        // For example, "a12b3" gives ["12", "3"], and text without digits gives an empty list.
        Matcher matcher = Pattern.compile("\\d+").matcher(content);
        while (matcher.find()) {
            numbers.add(matcher.group());
        }
        return numbers;
    }
}
