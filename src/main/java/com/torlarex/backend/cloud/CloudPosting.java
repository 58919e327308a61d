/*
 * Turns a finished machine transaction into the flat string form fields that the cloud posting
 * endpoints take. fields is the entry point: it derives the order id, bins accepted containers by
 * box type into result lines, and builds the per-container rvmDetail. It then builds the
 * rvmTransactions list from those same result lines and serialises each nested structure to JSON.
 * orderId, the image names, offlineToken and voucherTransactionId are also called on their own so
 * that other code can rebuild the same ids and keys for one transaction.
 */
package com.torlarex.backend.cloud;

import com.google.gson.Gson;
import com.torlarex.backend.api.AttemptIds;
import com.torlarex.backend.api.AttemptImage;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.ContainerReport;
import com.torlarex.backend.api.ReturnCodes;
import com.torlarex.backend.api.TransactionReport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Membina medan borang untuk memposting transaksi ke awan.
 */
public final class CloudPosting {

    /**
     * Currency code attached to reported payments and to donation and no-payout entries in
     * rvmTransactions; voucher entries carry none.
     */
    private static final String CURRENCY = "SGD";

    /** Log masuk awam + {@code userToken} tetap — hash MD5 {@code publicAccount:-:<orderId>}. */
    static final String OFFLINE = "c/recycling/app/user/postingByOffline";

    /** Pos dalam talian dengan token pengguna daripada log masuk akaun awam. */
    static final String ONLINE = "c/recycling/app/user/posting";

    /**
     * One shared Gson instance serialises the result, rvmDetail and rvmTransactions structures
     * into single form-field strings.
     */
    private static final Gson GSON = new Gson();

    private CloudPosting() {}

    static String orderId(TransactionReport report, String deviceId) {
        return orderId(report.transactionId, report.startedAt, deviceId);
    }

    /**
     * {@code transactionId + deviceId + saat permulaan}.
     */
    public static String orderId(String transactionId, long startedAt, String deviceId) {
        // Built by plain concatenation with the start time cut to whole seconds, so transaction
        // "T1", device "D9" and startedAt 123456 ms give "T1D9123"; a null device contributes
        // nothing.
        return transactionId + (deviceId == null ? "" : deviceId) + (startedAt / 1000);
    }

    /** Nama fail imej pintu masuk: {@code box01_<attemptId>_<orderId>.jpg}. */
    static String entranceName(String attemptId, String orderId) {
        return "box01_" + attemptId + "_" + orderId + ".jpg";
    }

    /** Nama fail imej AI: {@code ai_} + nama imej pintu masuk. */
    static String aiName(String attemptId, String orderId) {
        return "ai_" + entranceName(attemptId, orderId);
    }

    /**
     * Returns the form fields in insertion order. The caller still has to add its own token fields
     * before posting.
     */
    static Map<String, String> fields(TransactionReport report, String deviceId,
                                      List<CloudBoxTypes.BoxType> types, String serial, TimeZone tz)
            throws BackendException {
        // result indexes types.get(0) unconditionally, so an empty list is refused here rather
        // than failing deeper with an index error.
        if (types.isEmpty()) {
            throw new BackendException("the cloud configured no container types for this machine");
        }
        String orderId = orderId(report, deviceId);

        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("orderId", orderId);
        // The device id comes first, then the six-digit date and the five seconds digits from
        // writeOffCode.
        fields.put("pointCouponCodeNumber",
                (deviceId == null ? "" : deviceId) + writeOffCode(report, tz));
        fields.put("recoveryTime", String.valueOf(report.startedAt));
        fields.put("gmt", gmt(tz, report.startedAt));
        // The result lines are built once and handed to transactions, so the no-payout total in
        // rvmTransactions is summed from exactly the lines posted under "result".
        List<Map<String, Object>> result = result(report, types, orderId);
        fields.put("result", GSON.toJson(result));
        fields.put("rvmDetail", GSON.toJson(detail(report, serial, orderId)));
        fields.put("rvmTransactions",
                GSON.toJson(transactions(report, deviceId, result, tz)));
        fields.put("aiFraud", "n");
        fields.put("aiFraudReason", "{\"reason1\":\"\",\"reason2\":\"\"}");
        return fields;
    }

    /** Kod tebus: {@code yyMMdd} + lima digit terakhir saat permulaan. */
    static String writeOffCode(TransactionReport report, TimeZone tz) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.ROOT);
        sdf.setTimeZone(tz);
        // The date is formatted in the given zone, then the seconds since the epoch modulo 100000
        // are zero-padded to five digits; 1234567 s gives "34567" and 123 s gives "00123".
        return sdf.format(new Date(report.startedAt))
                + String.format(Locale.ROOT, "%05d", (report.startedAt / 1000) % 100000);
    }

    static String gmt(TimeZone tz, long atMillis) {
        // Integer division truncates the zone offset to whole hours, so +8 h gives "+8", −5 h
        // gives "-5", zero gives "0" and +5:30 also gives "+5".
        int hours = tz.getOffset(atMillis) / 3_600_000;
        return hours > 0 ? "+" + hours : String.valueOf(hours);
    }

    /**
     * Mengira bekas yang diterima mengikut jenis kotak. Aluminium masuk ke jenis kedua
     * jika ada lebih daripada satu jenis; yang lain masuk ke jenis pertama.
     */
    static List<Map<String, Object>> result(TransactionReport report,
                                             List<CloudBoxTypes.BoxType> types, String orderId) {
        int nonAluminium = 0;
        int aluminium = 0;
        // Rejected containers are skipped entirely, so they never add to any count or price.
        for (ContainerReport container : report.containers) {
            if (!container.accepted) {
                continue;
            }
            boolean isAluminium = "ALUMINIUM".equals(container.material());
            // With a single configured type, aluminium is counted with everything else. For
            // example, 3 plastic and 2 aluminium give lines of 3 and 2 with two types, or one line
            // of 5 with one type.
            if (isAluminium && types.size() > 1) {
                aluminium++;
            } else {
                nonAluminium++;
            }
        }
        List<Map<String, Object>> response = new ArrayList<>();
        if (nonAluminium > 0) {
            response.add(line(types.get(0), nonAluminium, orderId, report.startedAt));
        }
        if (aluminium > 0) {
            response.add(line(types.get(1), aluminium, orderId, report.startedAt));
        }
        if (response.isEmpty()) {
            // Tanpa bekas diterima, satu baris kosong dengan harga seunit tetap dihantar.
            Map<String, Object> line = line(types.get(0), 0, orderId, report.startedAt);
            // The zero-count line would otherwise price at 0, so the per-unit price is written
            // over it instead.
            line.put("price", unitPrice(types.get(0)));
            response.add(line);
        }
        return response;
    }

    private static Map<String, Object> line(CloudBoxTypes.BoxType type, int count,
                                             String orderId, long startedAt) {
        Map<String, Object> line = new LinkedHashMap<>();
        // Both doorOpenId and startDeliveryTime carry the start time in milliseconds, unlike the
        // seconds used in the ids.
        line.put("doorOpenId", startedAt);
        line.put("boxCode", type.boxCode);
        line.put("lockNO", type.lockNo);
        line.put("typeCode", type.code);
        line.put("count", count);
        line.put("typeName", type.name);
        // The line total is unit price times count, rounded to cents; 10 cents × 3 gives 0.3.
        line.put("price", money(unitPrice(type) * count));
        line.put("unit", type.unit);
        line.put("units", type.unit);
        line.put("cost", 0);
        line.put("images", Collections.emptyList());
        line.put("minPostingValue", 0.0);
        line.put("dailyPostingCount", 0);
        line.put("userOneTimeCount", 0);
        line.put("startDeliveryTime", startedAt);
        line.put("orderId", orderId);
        line.put("isNeedWeighting", type.takePhoto);
        line.put("depositStatus", -1);
        line.put("barcode", "");
        return line;
    }

    /** Harga seunit dalam dolar; 0.10 jika awan tidak menetapkan harga. */
    static double unitPrice(CloudBoxTypes.BoxType type) {
        // A priceCents of zero or below falls back to ten cents, so a line of 4 such containers is
        // priced at 0.4.
        return type.priceCents > 0 ? type.priceCents / 100.0 : 0.10;
    }

    /** {@code rvmDetail}: satu entri bagi setiap bekas, serta senarai nama imej. */
    static Map<String, Object> detail(TransactionReport report, String serial, String orderId) {
        List<Map<String, Object>> containers = new ArrayList<>();
        List<String> monitorImg = new ArrayList<>();
        for (ContainerReport container : report.containers) {
            Map<String, Object> entry = new LinkedHashMap<>();
            // The attempt id is derived from the serial, the transaction and the container number,
            // so the same container always maps to the same image names.
            String attemptId = AttemptIds.of(serial, report.transactionId, container.number);
            entry.put("attemptId", attemptId);
            if (container.hasImage(AttemptImage.Kind.AI)) {
                entry.put("picture", aiName(attemptId, orderId));
                // Names are appended per container, AI image first, then entrance image, so
                // monitorImg follows container order.
                monitorImg.add(aiName(attemptId, orderId));
            }
            if (container.hasImage(AttemptImage.Kind.ENTRANCE)) {
                entry.put("noAIPicture", entranceName(attemptId, orderId));
                monitorImg.add(entranceName(attemptId, orderId));
            }
            // Masa dalam saat.
            entry.put("timestamp", container.decidedAt / 1000);
            entry.put("accepted", container.accepted ? "Y" : "N");
            entry.put("returnCode", ReturnCodes.of(container.accepted, container.rejectReason));
            entry.put("barcode", container.barcode == null ? "" : container.barcode);
            if (container.dmCode != null) {
                entry.put("dmCode", container.dmCode);
            }
            boolean aluminium = "ALUMINIUM".equals(container.material());
            // When the material is unknown, both material and containerType are left out rather
            // than defaulted to plastic or bottle.
            if (container.material() != null) {
                // A/P ialah bahan, C/B ialah jenis bekas (tin atau botol).
                entry.put("material", aluminium ? "A" : "P");
                entry.put("containerType", aluminium ? "C" : "B");
            }
            if (container.lengthMm != null) {
                entry.put("length", container.lengthMm);
            }
            if (container.heightMm != null) {
                entry.put("height", container.heightMm);
            }
            if (container.weightGrams != null) {
                entry.put("weight", container.weightGrams);
            }
            entry.put("logoRecognized", "NA");
            entry.put("dmCodeRecognized", "NA");
            entry.put("orderId", orderId);
            containers.add(entry);
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("containers", containers);
        detail.put("monitorImg", monitorImg);
        return detail;
    }

    /**
     * {@code rvmTransactions}: setiap pembayaran yang dilaporkan, ditambah transaksi sendiri
     * kecuali pembayaran sudah meliputi urus niaga ini.
     */
    static List<Map<String, Object>> transactions(TransactionReport report, String deviceId,
                                                   List<Map<String, Object>> result, TimeZone tz) {
        List<Map<String, Object>> transactions = new ArrayList<>();
        List<TransactionReport.Payment> payments =
                report.payments == null ? Collections.emptyList() : report.payments;
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        date.setTimeZone(tz);
        for (TransactionReport.Payment payment : payments) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("transactionType", payment.method);
            entry.put("transactionId", payment.transactionId);
            entry.put("status", payment.status);
            entry.put("currency", CURRENCY);
            entry.put("totalDepositValue", money(payment.amount));
            entry.put("txnTimestamp",
                    date.format(new Date(payment.at > 0 ? payment.at : report.endedAt)));
            if (payment.details != null) {
                // Entries from the payment's details map are added last, so they replace any of
                // the standard keys above that share a name.
                entry.putAll(payment.details);
            }
            transactions.add(entry);
        }
        // The own entry is skipped only when the payout is PAYMENT and at least one payment was
        // reported. A PAYMENT payout with no payments still gets a no-payout entry from
        // transaction.
        if (report.payout != TransactionReport.Payout.PAYMENT || payments.isEmpty()) {
            transactions.add(transaction(report, deviceId, result, tz));
        }
        return transactions;
    }

    public static String voucherTransactionId(String deviceId, long startedAt) {
        return "SGVOU" + (deviceId == null ? "" : deviceId) + digits(startedAt);
    }

    private static String digits(long startedAt) {
        // Whole seconds, followed by the last four millisecond digits zero-padded, so 123456 ms
        // gives "123" + "3456" = "1233456".
        return (startedAt / 1000) + String.format(Locale.ROOT, "%04d", startedAt % 10000);
    }

    static Map<String, Object> transaction(TransactionReport report, String deviceId,
                                            List<Map<String, Object>> result, TimeZone tz) {
        String device = deviceId == null ? "" : deviceId;
        String stamp = digits(report.startedAt);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        date.setTimeZone(tz);
        Map<String, Object> entry = new LinkedHashMap<>();
        // The default branch covers every payout other than VOUCHER and DONATION, including
        // PAYMENT when transactions found no reported payments.
        switch (report.payout) {
            case VOUCHER:
                entry.put("transactionType", "VOUCHER");
                entry.put("transactionId", voucherTransactionId(deviceId, report.startedAt));
                entry.put("status", "SUCCESS");
                entry.put("voucherCode", report.voucherId);
                entry.put("remainingVoucherCount", 9); // bilangan tetap
                entry.put("totalDepositValue", money(report.amount));
                break;
            case DONATION:
                entry.put("transactionType", "DONATION");
                entry.put("transactionId", "SGDON" + device + stamp);
                entry.put("status", "SUCCESS");
                entry.put("currency", CURRENCY);
                entry.put("totalDepositValue", money(report.amount));
                break;
            default:
                // Tanpa bayaran: PENDING jika ada bekas diterima, jika tidak REJECTED.
                boolean anyAccepted = report.accepted() > 0;
                // A container flagged accepted marks the transaction accepted even when the
                // report's accepted() count is zero.
                for (ContainerReport container : report.containers) {
                    anyAccepted |= container.accepted;
                }
                double price = 0;
                // Only lines with a positive count are summed, so the zero-count line that result
                // adds with a unit price does not inflate the total.
                for (Map<String, Object> line : result) {
                    if (((Number) line.get("count")).intValue() > 0) {
                        price += ((Number) line.get("price")).doubleValue();
                    }
                }
                entry.put("transactionType", anyAccepted ? "INCOMPLETE" : "INVALID");
                entry.put("transactionId", "SGDON" + device + stamp);
                entry.put("status", anyAccepted ? "PENDING" : "REJECTED");
                entry.put("currency", CURRENCY);
                // Jumlah laporan jika ada, jika tidak jumlah harga baris hasil.
                entry.put("totalDepositValue", money(
                        report.amount > 0 ? report.amount : price));
                break;
        }
        // Every entry from this method is stamped with the transaction's end time in the given
        // zone, whatever branch built it.
        entry.put("txnTimestamp", date.format(new Date(report.endedAt)));
        return entry;
    }

    /**
     * Heks MD5 bagi {@code publicAccount:-:<orderId>}.
     */
    static String offlineToken(String orderId) {
        try {
            // Each digest byte is written as two lowercase hex digits, giving a 32-character
            // token. An exception anywhere yields an empty string instead.
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(("publicAccount:-:" + orderId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Dibulatkan kepada dua tempat perpuluhan.
     */
    private static double money(double amount) {
        // BigDecimal.valueOf goes through the double's decimal string, so 0.125 rounds HALF_UP to
        // 0.13 and 0.30000000000000004 becomes 0.3.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
