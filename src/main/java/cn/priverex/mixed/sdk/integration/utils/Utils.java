/*
 * Small checks and conversions with no shared state except the single Random that rand uses across
 * calls.
 */
package cn.priverex.mixed.sdk.integration.utils;

import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * 通用工具类
 */
public class Utils {
    /**
     * Exactly eleven digits starting with 1; spaces, a leading + or a country code fail.
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");
    private static final Random RANDOM = new Random();

    /**
     * 判断对象是否为空：null、空字符串、Boolean.FALSE 均视为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).isEmpty();
        }
        // Any other type, including 0 and empty collections, counts as non-empty; only
        // Boolean.FALSE is empty here.
        return Boolean.FALSE.equals(obj);
    }

    /**
     * 判断字符串是否为 null 或只含空白字符
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * 判断是否为中国大陆手机号码：1开头的11位数字
     */
    public static boolean isMobile(String mobile) {
        return mobile != null && MOBILE_PATTERN.matcher(mobile).matches();
    }

    /**
     * 生成 [min, max] 范围内的随机数
     */
    public static int rand(int min, int max) {
        // Inclusive at both ends through the + 1, so rand(3, 5) returns 3, 4 or 5; max must be at
        // least min because nextInt rejects a bound of zero or less.
        return min + RANDOM.nextInt(max - min + 1);
    }

    /**
     * 转换为 UTF-8 编码的字符串
     */
    public static String convertToUtf8(String str) {
        // Encodes and decodes with the same charset, so the text comes back equal except that
        // unpaired surrogates are replaced.
        return new String(str.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }
}
