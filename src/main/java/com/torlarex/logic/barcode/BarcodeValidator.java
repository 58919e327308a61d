/*
 * Classifies a scanned string as EAN-13, EAN-8, UPC-A promoted to EAN-13, or DM, and returns a
 * ValidationResult. validateAuto chooses a path by length first and only then looks for a hyphen.
 * As a result, a hyphenated string of 8 or 13 characters is judged as an EAN and fails on its
 * characters. Each EAN path checks emptiness, length, digits and check digit before asking
 * CodeTypePolicy whether the type is allowed. So a disallowed type with a wrong check digit
 * reports the check-digit error.
 */
package com.torlarex.logic.barcode;

import com.torlarex.domain.barcode.CodeTypePolicy;

/**
 * <p>DM条码及EAN条码校验方案</p>
 * <p>
 * 功能：</br>
 * 1、验证DM码（靠连字号 - 判断）</br>
 * 2、EAN-13码计算校验位</br>
 * 3、EAN-8码计算校验位</br>
 * 4、UPC-A时补0转EAN13</br>
 * </p>
 */

public class BarcodeValidator {

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Example: 4006381333931 passes, because its first 12 digits give check digit 1.
     */
    public static ValidationResult validateEan13(String barcode, CodeTypePolicy codeTypePolicy) {
        if (isEmpty(barcode)) {
            return new ValidationResult(ResultStatus.INVALID_LENGTH, "EAN-13 barcode must not be empty");
        }
        if (barcode.length() != 13) {
            return new ValidationResult(ResultStatus.INVALID_LENGTH, "EAN-13 barcode must be 13 digits, actual length " + barcode.length());
        }
        // The regex runs before Character.getNumericValue, so every digit read below is 0 to 9.
        if (!barcode.matches("\\d+")) {
            return new ValidationResult(ResultStatus.INVALID_CHARACTER, "EAN-13 barcode may only contain digits");
        }
        String prefix = barcode.substring(0, 12);
        int checkDigit = Character.getNumericValue(barcode.charAt(12));
        int actualCheckDigit = calculateEan13CheckDigit(prefix);
        if (checkDigit != actualCheckDigit) {
            return new ValidationResult(ResultStatus.INVALID_CHECK_DIGIT, "EAN-13 check digit wrong, expected " + actualCheckDigit + " but was " + checkDigit);
        }
        // The policy key is the string "EAN-13", and promoted UPC-A codes are checked under that
        // same key.
        if (!codeTypePolicy.isCodeTypeAllowed("EAN-13")) {
            return new ValidationResult(ResultStatus.SETTING_REJECT, "EAN-13 (13 digits) not supported, currently only " + codeTypePolicy.allowedCodeTypesDescription());
        }
        return new ValidationResult(ResultStatus.VALID, "EAN-13 barcode valid");
    }

    /**
     * Same check order as validateEan13, with 8 digits. Example: 96385074 passes, because 9638507
     * gives check digit 4.
     */
    public static ValidationResult validateEan8(String barcode, CodeTypePolicy codeTypePolicy) {
        if (isEmpty(barcode)) {
            return new ValidationResult(ResultStatus.INVALID_LENGTH, "EAN-8 barcode must not be empty");
        }
        if (barcode.length() != 8) {
            return new ValidationResult(ResultStatus.INVALID_LENGTH, "EAN-8 barcode must be 8 digits, actual length " + barcode.length());
        }
        if (!barcode.matches("\\d+")) {
            return new ValidationResult(ResultStatus.INVALID_CHARACTER, "EAN-8 barcode may only contain digits");
        }
        String prefix = barcode.substring(0, 7);
        int checkDigit = Character.getNumericValue(barcode.charAt(7));
        int actualCheckDigit = calculateEan8CheckDigit(prefix);
        if (checkDigit != actualCheckDigit) {
            return new ValidationResult(ResultStatus.INVALID_CHECK_DIGIT, "EAN-8 check digit wrong, expected " + actualCheckDigit + " but was " + checkDigit);
        }
        if (!codeTypePolicy.isCodeTypeAllowed("EAN-8")) {
            return new ValidationResult(ResultStatus.SETTING_REJECT, "EAN-8 (8 digits) not supported, currently only " + codeTypePolicy.allowedCodeTypesDescription());
        }
        return new ValidationResult(ResultStatus.VALID, "EAN-8 barcode valid");
    }

    /**
     * Trims, and prepends 0 only to a 12-digit string whose last digit is a correct UPC-A check
     * digit. Anything else comes back trimmed, and null stays null.
     */
    public static String normalise(String barcode) {
        if (barcode == null) {
            return null;
        }
        String cleaned = barcode.trim();
        if (cleaned.length() == 12 && cleaned.matches("\\d+")) {
            String upcaPrefix = cleaned.substring(0, 11);
            int upcaCheckDigit = Character.getNumericValue(cleaned.charAt(11));
            int expectedUpcaCheck = calculateUpcACheckDigit(upcaPrefix);
            if (upcaCheckDigit == expectedUpcaCheck) {
                // The leading 0 adds nothing to the sum and shifts every digit one place, so UPC-A
                // weights line up with EAN-13 weights. Example: 036000291452 becomes 0036000291452
                // and still validates.
                return "0" + cleaned;
            }
        }
        return cleaned;
    }

    /**
     * Returns -1, rather than throwing, for input that is not exactly 11 digits.
     */
    public static int calculateUpcACheckDigit(String prefix) {
        if (isEmpty(prefix) || prefix.length() != 11 || !prefix.matches("\\d+")) {
            return -1;
        }
        int weightedSum = 0;
        for (int i = 0; i < 11; i++) {
            int digit = Character.getNumericValue(prefix.charAt(i));
            // Zero-based even indexes, which are the 1st, 3rd and so on digits, weigh 3. Example
            // for 03600029145: 3 x (0+6+0+2+1+5) + (3+0+0+9+4) = 58, so the check digit is 2.
            weightedSum += (i % 2 == 0) ? digit * 3 : digit;
        }
        // The outer mod 10 turns a sum that is already a multiple of 10 into 0 instead of 10.
        return (10 - (weightedSum % 10)) % 10;
    }

    public static ValidationResult validateAuto(String barcode, CodeTypePolicy codeTypePolicy) {
        if (isEmpty(barcode)) {
            return new ValidationResult(ResultStatus.INVALID_LENGTH, "barcode must not be empty");
        }
        if (barcode.length() == 13) {
            return validateEan13(barcode, codeTypePolicy);
        }
        // A 12-digit string with a wrong UPC-A check digit is left unchanged by normalise. It
        // skips this branch and ends as unsupported, not as a check-digit error.
        if (barcode.length() == 12 && !normalise(barcode).equals(barcode)) {
            // UPC-A 码一般为 12 位，转 EAN-13 码（即 13 位）先尝试规范化，然后再校验
            return validateEan13(normalise(barcode), codeTypePolicy);
        }
        if (barcode.length() == 8) {
            return validateEan8(barcode, codeTypePolicy);
        }
        // Any string of another length that contains a hyphen is treated as DM, with no further
        // check of its content.
        if (checkEMCode(barcode)) {
            if (!codeTypePolicy.isCodeTypeAllowed("DM")) {
                return new ValidationResult(ResultStatus.SETTING_REJECT, "DM code not supported, currently only " + codeTypePolicy.allowedCodeTypesDescription());
            }
            return new ValidationResult(ResultStatus.DM_VALID, "DM code valid");
        }
        return new ValidationResult(ResultStatus.INVALID_LENGTH, "unsupported barcode: " + barcode + ", currently only " + codeTypePolicy.allowedCodeTypesDescription());
    }

    /**
     * 计算EAN-13码校验位
     * <p>
     * 计算 prefix 前 12 位的校验位（即第 13 位）
     * 算法规则（标准 EAN-13 校验规则）：
     * 1. 从左到右编号 1..12
     * 2. 偶数位（2,4,...）置 ×3（即按“3”权重）
     * 3. 奇数位（1,3,5...），置 ×1（按“1”权重）
     * 4. 将所有权重乘积求和，对 10 取模得余数 r
     * 5. 校验位 = (10 − r) mod 10
     * 例如：PREFIX = 501234567890
     * EAN-13 code = 得到校验位 = 0
     *
     * @param prefix 12位EAN-13码
     * @return 第13位校验位数字
     */
    public static int calculateEan13CheckDigit(String prefix) {
        // Throws instead of returning an error result. The validators call this only after their
        // length and digit checks.
        if (isEmpty(prefix) || prefix.length() != 12) {
            throw new IllegalArgumentException("EAN-13 prefix must be 12 digits");
        }
        int oddSum = 0;  // 奇数位和
        int evenSum = 0; // 偶数位和
        for (int i = 0; i < prefix.length(); i++) {
            int digit = Character.getNumericValue(prefix.charAt(i));
            // Adding 1 converts the zero-based index into the 1-based position used by the
            // weighting rule.
            if ((i + 1) % 2 == 0) {
                evenSum += digit;
            } else {
                oddSum += digit;
            }
        }
        // EAN-13：total = 偶数和*3+奇数和
        int total = evenSum * 3 + oddSum;
        int mod = total % 10;
        // 校验位是使总和成为 10 的倍数所需的数字
        return (10 - mod) % 10;
    }


    /**
     * 计算EAN-8码校验位
     * <p>
     * 计算 prefix 前 7 位的校验位（即第 8 位）
     * 算法规则（标准 EAN-8 校验规则）：
     * 1. 从左到右编号 1..7
     * 2. 偶数位（2,4,...）置 ×1（即按“1”权重）
     * 3. 奇数位（1,3,5,,），置 ×3（按“3”权重）
     * 4. 将所有权重乘积求和，对 10 取模得余数 r
     * 5. 校验位 = (10 − r) mod 10
     * 例如：PREFIX = 5012345
     * EAN-8 code = 得到校验位 = 2
     *
     * @param prefix 7位EAN-8码
     * @return 第8位校验位数字
     */
    public static int calculateEan8CheckDigit(String prefix) {
        if (isEmpty(prefix) || prefix.length() != 7) {
            throw new IllegalArgumentException("EAN-8 prefix must be 7 digits");
        }
        int oddSum = 0;  // 奇数位和
        int evenSum = 0; // 偶数位和
        for (int i = 0; i < prefix.length(); i++) {
            int digit = Character.getNumericValue(prefix.charAt(i));
            if ((i + 1) % 2 == 0) {     // 偶数
                evenSum += digit;
            } else {    // 奇数
                oddSum += digit;
            }
        }
        // EAN-8：total = 偶数和 + 奇数和*3
        int total = evenSum + oddSum * 3;
        int mod = total % 10;
        // 校验位是使总和成为 10 的倍数所需的数字
        return (10 - mod) % 10;
    }


    /**
     * 用于识别 DM（Data Matrix）码
     *
     * @param codeStr DM码字符串
     * @return 是否DM码
     */
    public static boolean checkEMCode(String codeStr) {
        // Null gives false rather than an exception.
        if (null == codeStr) {
            return false;
        }

        boolean bFlag = false;
        int nLen = codeStr.length();
        for (int i = 0; i < nLen; i++) {
            // A single hyphen anywhere is enough, and the loop stops at the first one.
            if ('-' == codeStr.charAt(i)) {
                bFlag = true;
                break;
            }
        }

        return bFlag;
    }

    /**
     * 验证结果枚举（ResultStatus）判断结果
     */
    public enum ResultStatus {
        VALID,                // 有效 EAN 码（13 或 8 位）
        DM_VALID,             // 有效 DM 码
        INVALID_LENGTH,       // 长度不对
        INVALID_CHARACTER,    // 含非法字符
        INVALID_CHECK_DIGIT,  // 校验位错误
        /**
         * Returned only when the format checks pass but CodeTypePolicy disallows the type.
         */
        SETTING_REJECT        // 功能未开启
    }


    /**
     * 验证结果类
     */
    public static class ValidationResult {
        public ResultStatus status;
        public String message;

        public ValidationResult(ResultStatus status, String message) {
            this.status = status;
            this.message = message;
        }

        /**
         * True only for VALID; DM_VALID and every error status give false.
         */
        public boolean isValid() {
            return status == ResultStatus.VALID;
        }
    }

}
