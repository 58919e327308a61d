/*
 * Builds and reverses a 22-digit numeric voucher code: a fixed 6-digit prefix followed by 16
 * digits that are chained digit by digit with a 16-digit key and then moved to new positions by a
 * 16-entry index table. The constructor checks every parameter once and the fields are never
 * reassigned, so one instance can encode any number of issue times. generateEncryptedVoucherId
 * builds the plain digits and encrypts them; decryptBarcode undoes the position move first, then
 * the chaining.
 */
package com.caltevex.velrabex.handler.logic.voucherid;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

public class OkOperatorVoucherBarcode {

    /**
     * Length of the encrypted part; the secret key, the index table and the plain text must each
     * have exactly this many entries.
     */
    private final int codeLength = 16;

    private final String contractorPrefix;
    private final String collectionPointId;
    private final String deviceId;
    private final String secretKey;
    private final int[] randomizingKey;

    public OkOperatorVoucherBarcode(
            String contractorPrefix,
            String collectionPointId,
            String deviceId,
            String secretKey,
            int[] randomizingKey) {

        // Any wrong length or non-digit character rejects the whole set with
        // IllegalArgumentException; a null string fails earlier with NullPointerException when its
        // length is read.
        if (
                contractorPrefix.length() != 6 ||
                collectionPointId.length() != 5 ||
                deviceId.length() != 1 ||
                secretKey.length() != codeLength ||
                randomizingKey.length != codeLength ||

                !contractorPrefix.chars().allMatch(Character::isDigit) ||
                !collectionPointId.chars().allMatch(Character::isDigit) ||
                !Character.isDigit(deviceId.charAt(0)) ||
                !secretKey.chars().allMatch(Character::isDigit) ||
                !Arrays.stream(randomizingKey).allMatch(integer -> integer >= 0 && integer <= 21)
        ) {
            throw new IllegalArgumentException();
        }

        this.contractorPrefix = contractorPrefix;
        this.collectionPointId = collectionPointId;
        this.deviceId = deviceId;
        this.secretKey = secretKey;
        this.randomizingKey = randomizingKey;
    }

    public String generateEncryptedVoucherId(LocalDateTime issuedAt) {

        String txCodeWithoutPrefix =
                generatePlainTextCodeWithoutPrefix(
                        issuedAt);

        String encryptedCodeWithoutPrefix =
                encryptPlainTextCodeWithoutPrefix(
                        txCodeWithoutPrefix);

        return contractorPrefix + encryptedCodeWithoutPrefix;
    }

    private String generatePlainTextCodeWithoutPrefix(
            LocalDateTime issuedAt) {

        // That is 5 + 1 digits followed by the epoch-second count taken as UTC; a 10-digit count
        // gives the 16 digits encryption requires, and any other count length makes the next step
        // throw.
        return collectionPointId
                + deviceId
                + issuedAt.toEpochSecond(ZoneOffset.UTC);
    }

    private String encryptPlainTextCodeWithoutPrefix(String input) {

        if (input.length() != codeLength ||
                !input.chars().allMatch(Character::isDigit)) {

            throw new IllegalArgumentException();
        }

        // Digit-wise addition of the secret key from the right, chained with the previous result digit
        char[] chars = new char[codeLength];
        int carry = 0;

        for (int i = codeLength - 1; i >= 0; i--) {

            // Each result digit feeds the position to its left: plain 3 with key 9 and carry 0
            // gives 12, so 2 at the rightmost place; then plain 5, key 4 and carried 2 give 11, so
            // 1.
            int sum =
                    (input.charAt(i) - '0')
                            + (secretKey.charAt(i) - '0')
                            + carry;

            // Only the last digit of the sum survives, and it is both the output digit and the
            // value carried left.
            carry = sum % 10;

            chars[i] = (char) ('0' + carry);
        }

        // Scatter the digits to the positions given by the randomizing key
        char[] shuffled = new char[codeLength];

        for (int i = 0; i < codeLength; i++) {
            // With a permutation of 0..15 as key, every output position is filled exactly once.
            shuffled[randomizingKey[i]] = chars[i];
        }

        return new String(shuffled);
    }

    public String decryptBarcode(String barcode) {

        if (barcode.length() != codeLength + 6 ||
                !barcode.chars().allMatch(Character::isDigit)) {

            throw new IllegalArgumentException();
        }

        String prefix = barcode.substring(0, 6);
        String encrypted = barcode.substring(6);

        // Unshuffle (inverse mapping)
        char[] unshuffled = new char[codeLength];

        for (int i = 0; i < codeLength; i++) {
            // Reading from position randomizingKey[i] is the exact inverse of the scatter done
            // during encryption.
            unshuffled[i] =
                    encrypted.charAt(randomizingKey[i]);
        }

        // Reverse subtraction
        char[] original = new char[codeLength];
        int previous = 0;

        // Walks right to left like encryption, so each step subtracts the encrypted digit that was
        // carried into it.
        for (int i = codeLength - 1; i >= 0; i--) {

            int current =
                    unshuffled[i] - '0';

            // The raw difference lies in -18..9 and Java's % keeps the sign, giving -8..9; using
            // the example above, 2-9-0 = -7 and 1-4-2 = -5.
            int value =
                    (current
                            - (secretKey.charAt(i) - '0')
                            - previous) % 10;

            // One +10 brings -8..9 into 0..9, so -7 becomes 3 and -5 becomes 5, the original
            // digits.
            if (value < 0)
                value += 10;

            original[i] = (char) ('0' + value);

            // The carry for the next position is the encrypted digit, not the recovered one,
            // mirroring encryption.
            previous = current;
        }

        // The prefix is returned exactly as received, followed by collection point, device digit
        // and epoch seconds.
        return prefix + new String(original);
    }
}
