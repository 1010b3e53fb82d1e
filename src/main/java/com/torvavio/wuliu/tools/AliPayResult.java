/*
 * Parses a payment result string of the form key={value};key={value} and keeps only the
 * resultStatus and memo values. Any other key is ignored, a missing key leaves its field null, and
 * a repeated key keeps its last value.
 */
package com.torvavio.wuliu.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果, 格式: resultStatus={9000};memo={...};result={...}
 */
public class AliPayResult {
    /**
     * The match is lazy and a lookahead is required, so a value ends only at a "}" followed by ";"
     * or the end of input. For example, memo={a}b};result={} gives memo "a}b".
     */
    private static final Pattern PARAM = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;|$)");

    private String resultStatus;
    private String memo;

    public AliPayResult(String rawResult) {
        Matcher matcher = PARAM.matcher(rawResult);
        while (matcher.find()) {
            if ("resultStatus".equals(matcher.group(1))) {
                resultStatus = matcher.group(2);
            } else if ("memo".equals(matcher.group(1))) {
                memo = matcher.group(2);
            }
        }
    }

    /** 9000成功, 8000处理中, 其他失败 */
    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
