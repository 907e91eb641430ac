package com.alreren.eventkit.kit.mask.masker;

import org.apache.commons.lang3.StringUtils;

public class OverlayMasker implements Masker {

    @Override
    public Object mask(Object origin, String... parameters) {
        // With no parameter, the value is returned unchanged.
        if (parameters == null || parameters.length <= 0) {
            //do nothing
            return origin;
        }
        // Only values whose class is exactly String are masked. Numbers, booleans and objects pass
        // through.
        if (origin.getClass() != String.class) {
            return origin;
        }
        String parameter = parameters[0];
        // "l,r" masks an index range, and a single number masks a centred fraction. Three or more
        // parts leave the value unchanged.
        String[] split = parameter.split(",");
        if (split.length > 2) {
            return origin;
        }
        if (split.length == 2) {
            // Non-numeric parts throw NumberFormatException.
            int left = Integer.parseInt(split[0]);
            int right = Integer.parseInt(split[1]);
            return maskWithNumber((String) origin, left, right);
        } else {
            float percent = Float.parseFloat(split[0]);
            return maskWithPercent((String) origin, percent);
        }
    }

    /**
     * 根据左右区间替换掉中间字符串
     *
     * @param origin origin
     * @param left   left
     * @param right  right
     * @return 脱敏完成的字符串
     */
    private String maskWithNumber(String origin, int left, int right) {
        if (left < 0) {
            left = 0;
        }
        // 区间超出字符串长度时截到末尾
        left = Math.min(left, origin.length());
        right = Math.min(right, origin.length());
        // For "abcdefgh" with left 2 and right 5, this gives "ab" + "***" + "fgh".
        if (left > right) {
            right = left;
        }
        String leftStr = origin.substring(0, left);
        String rightStr = origin.substring(right);
        String repeat = StringUtils.repeat(DefaultOverlayString, right - left);
        return leftStr + repeat + rightStr;
    }

    /**
     * 根据占比百分位，从字符串中间的向两端扩展
     *
     * @param origin  origin
     * @param percent percent
     * @return 脱敏完成的字符串
     */
    private String maskWithPercent(String origin, float percent) {
        // A percent of 1 or more masks every character, and 0 or less (or an empty value) leaves
        // the value unchanged.
        if (percent >= 1) {
            return StringUtils.repeat(DefaultOverlayString, origin.length());
        }
        if (percent <= 0 || origin.isEmpty()) {
            return origin;
        }
        int length = origin.length();
        // For length 10 and 0.5: replaceSize 5 and left 2, so the first 3 characters are kept, 5
        // are masked and the last 2 are kept.
        int replaceSize = (int) (percent * length);
        int left = (int) ((1 - percent) * length / 2);
        String leftStr = origin.substring(0, left + 1);
        String rightStr = origin.substring(replaceSize + left + 1);
        String repeat = StringUtils.repeat(DefaultOverlayString, replaceSize);
        return leftStr + repeat + rightStr;
    }

    @Override
    public String name() {
        return "overlay";
    }
}
