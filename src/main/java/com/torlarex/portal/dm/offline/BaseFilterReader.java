package com.torlarex.portal.dm.offline;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * One base filter file (one target's codes at a base seq): the header ({@code DMBF}, format 1,
 * target id, base seq), the product ids, and the code keys in ascending order, each with the index
 * of its product. Read whole into memory; a lookup is a binary search.
 */
final class BaseFilterReader implements Closeable {

    private static final int MAGIC = 0x444D4246; // "DMBF"
    static final int FORMAT = 1;

    private final long targetId;
    private final long baseSeq;
    private final String[] products;
    private final long[] keys;
    private final int[] productIndex;

    private BaseFilterReader(long targetId, long baseSeq, String[] products, long[] keys, int[] productIndex) {
        this.targetId = targetId;
        this.baseSeq = baseSeq;
        this.products = products;
        this.keys = keys;
        this.productIndex = productIndex;
    }

    static BaseFilterReader open(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC) {
                throw new IOException(file + " is no base filter file");
            }
            int format = in.readInt();
            if (format != FORMAT) {
                throw new IOException(file + " has format " + format);
            }
            long targetId = in.readLong();
            long baseSeq = in.readLong();
            String[] products = new String[in.readInt()];
            for (int i = 0; i < products.length; i++) {
                products[i] = in.readUTF();
            }
            int n = in.readInt();
            long[] keys = new long[n];
            int[] productIndex = new int[n];
            for (int i = 0; i < n; i++) {
                keys[i] = in.readLong();
                productIndex[i] = in.readInt();
                if (i > 0 && keys[i] <= keys[i - 1]) {
                    throw new IOException(file + ": keys out of order at " + i);
                }
                if (productIndex[i] < 0 || productIndex[i] >= products.length) {
                    throw new IOException(file + ": product index out of range at " + i);
                }
            }
            return new BaseFilterReader(targetId, baseSeq, products, keys, productIndex);
        }
    }

    long targetId() {
        return targetId;
    }

    long baseSeq() {
        return baseSeq;
    }

    long codes() {
        return keys.length;
    }

    /** The product of the code with this key, or null when the file does not hold it. */
    String lookup(long key) {
        int at = Arrays.binarySearch(keys, key);
        return at < 0 ? null : products[productIndex[at]];
    }

    @Override
    public void close() throws IOException {
    }
}
