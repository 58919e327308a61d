/*
 * Compresses a byte array into one QuickLZ level-3 block in a single pass. compress walks the
 * input and looks up each 3-byte sequence in a hash table of recent positions. For each position
 * it emits either a literal byte or a back-reference coded in 1 to 4 bytes, and records one bit
 * per item in the 32-bit control word that precedes those items. fastRead and fastWrite handle
 * every multi-byte value little-endian, and writeHeader fills the 9-byte header last, once the
 * final size is known.
 */
package JALDAZA;

/**
 * QuickLZ 1.5 block compression (level 3, the level the printer's compressed raster image uses),
 * no streaming buffer. The block starts with the 9-byte QuickLZ header (flags, compressed size,
 * decompressed size), then 32-bit control words each followed by the literals and matches they
 * describe.
 */
public final class QuickLZ {

    /**
     * Number of hash buckets; the 12-bit hash computed in compress indexes them.
     */
    private static final int HASH_VALUES = 4096;
    private static final int MINOFFSET = 2;
    private static final int UNCONDITIONAL_MATCHLEN = 6;
    private static final int UNCOMPRESSED_END = 4;
    private static final int CWORD_LEN = 4;
    private static final int DEFAULT_HEADERLEN = 9;
    /**
     * Positions remembered per bucket, overwritten round-robin once all are used.
     */
    private static final int QLZ_POINTERS_3 = 16;

    private QuickLZ() {
    }

    /**
     * Little-endian: bytes {01, 02, 03} give 0x030201. The caller keeps i + numBytes within the
     * array.
     */
    private static long fastRead(byte[] a, int i, int numBytes) {
        long l = 0;
        for (int j = 0; j < numBytes; j++) {
            l |= ((long) (a[i + j] & 0xff)) << (j * 8);
        }
        return l;
    }

    /**
     * Writes the low numBytes bytes of value, lowest first; higher bits are dropped.
     */
    private static void fastWrite(byte[] a, int i, long value, int numBytes) {
        for (int j = 0; j < numBytes; j++) {
            a[i + j] = (byte) (value >>> (j * 8));
        }
    }

    private static void writeHeader(byte[] dst, int level, boolean compressible, int sizeCompressed,
                                    int sizeDecompressed) {
        // Flag byte: bit 1 always set, bit 0 set when compressed, level from bit 2 up, bit 6 set.
        // Level 3 compressed gives 0x4F, level 3 stored gives 0x4E.
        dst[0] = (byte) (2 | (compressible ? 1 : 0));
        dst[0] |= (byte) (level << 2);
        dst[0] |= (1 << 6);
        // The compressed size counts the whole block, including this header.
        fastWrite(dst, 1, sizeCompressed, 4);
        fastWrite(dst, 5, sizeDecompressed, 4);
    }

    /**
     * Compresses source into one QuickLZ block. A block that would not get smaller is stored
     * uncompressed (header flag bit 0 clear).
     */
    public static byte[] compress(byte[] source, int level) {
        if (level != 3) {
            throw new IllegalArgumentException("QuickLZ level " + level + " is not supported");
        }
        int src = 0;
        // Output starts after the header and a 4-byte slot reserved for the first control word,
        // which is filled in once its 31 item bits are used.
        int dst = DEFAULT_HEADERLEN + CWORD_LEN;
        // Sentinel bit: each item shifts it right by one, so it reaches bit 0 after 31 items,
        // which marks the word as full.
        long cwordVal = 0x80000000L;
        int cwordPtr = DEFAULT_HEADERLEN;
        // 400 bytes of headroom cover the header and control words when the data does not shrink.
        byte[] destination = new byte[source.length + 400];
        int[][] hashtable = new int[HASH_VALUES][QLZ_POINTERS_3];
        byte[] hashCounter = new byte[HASH_VALUES];
        // Last position where matching is tried. For 100 input bytes it is 89, and bytes 90 to 99
        // go out as literals in the tail loop.
        int lastMatchStart = source.length - UNCONDITIONAL_MATCHLEN - UNCOMPRESSED_END - 1;

        // Empty input gives an empty array, not a header-only block.
        if (source.length == 0) {
            return new byte[0];
        }

        while (src <= lastMatchStart) {
            // Word full: write it out and reserve the next slot before adding more items.
            if ((cwordVal & 1) == 1) {
                // Checked only at word boundaries and only past three quarters of the input: if
                // the output is not more than src/32 smaller than the input read so far, the input
                // is stored as is. Example: length 1000 and src 800 give a threshold of 775, so
                // the block is stored when dst > 775.
                if (src > 3 * (source.length >> 2) && dst > src - (src >> 5)) {
                    byte[] stored = new byte[source.length + DEFAULT_HEADERLEN];
                    writeHeader(stored, level, false, source.length + DEFAULT_HEADERLEN, source.length);
                    System.arraycopy(source, 0, stored, DEFAULT_HEADERLEN, source.length);
                    return stored;
                }
                // Drops the sentinel and sets bit 31, so the word's first item ends up in bit 0.
                fastWrite(destination, cwordPtr, (cwordVal >>> 1) | 0x80000000L, 4);
                cwordPtr = dst;
                dst += CWORD_LEN;
                cwordVal = 0x80000000L;
            }

            int fetch = (int) fastRead(source, src, 3);
            int remaining = Math.min(source.length - UNCOMPRESSED_END - src, 255);
            // The low 12 bits of the 3 bytes, XORed with the top 12 bits.
            int hash = ((fetch >>> 12) ^ fetch) & (HASH_VALUES - 1);
            // Insertion count of the bucket, held as a byte. Values over 127 read as negative, and
            // the scan then covers all 16 slots.
            byte c = hashCounter[hash];
            int matchLen = 0;
            int offset2 = 0;
            // Scans only slots that have been filled, min(c, 16) of them.
            for (int k = 0; k < QLZ_POINTERS_3 && (c > k || c < 0); k++) {
                int o = hashtable[hash][k];
                // A candidate must match the first 3 bytes and lie more than MINOFFSET bytes back.
                if ((byte) fetch == source[o] && (byte) (fetch >>> 8) == source[o + 1]
                        && (byte) (fetch >>> 16) == source[o + 2] && o < src - MINOFFSET) {
                    int m = 3;
                    // Extends while the bytes agree, up to remaining, so a match is at most 255
                    // bytes and never reaches the last 4 input bytes.
                    while (source[o + m] == source[src + m] && m < remaining) {
                        m++;
                    }
                    // The longest match wins; on a tie the later position wins, which gives the
                    // smaller offset.
                    if (m > matchLen || (m == matchLen && o > offset2)) {
                        offset2 = o;
                        matchLen = m;
                    }
                }
            }
            int o = offset2;
            // Stores the current position over the oldest slot, chosen by the count.
            hashtable[hash][c & (QLZ_POINTERS_3 - 1)] = src;
            c++;
            hashCounter[hash] = c;

            // The offset must fit the 17-bit offset field of the longer forms.
            if (matchLen >= 3 && src - o < 131071) {
                int offset = src - o;
                // Every position covered by the match is hashed as well, so later data can refer
                // back to it.
                for (int u = 1; u < matchLen; u++) {
                    fetch = (int) fastRead(source, src + u, 3);
                    hash = ((fetch >>> 12) ^ fetch) & (HASH_VALUES - 1);
                    // Post-increment: the slot is chosen by the count before this insertion.
                    c = hashCounter[hash]++;
                    hashtable[hash][c & (QLZ_POINTERS_3 - 1)] = src + u;
                }
                src += matchLen;
                // A match records a 1 bit and a literal a 0 bit.
                cwordVal = (cwordVal >>> 1) | 0x80000000L;
                // The low 2 bits select the form. 0: length 3 with a 6-bit offset, 1 byte. 1:
                // length 3 with a 14-bit offset, 2 bytes. 2: length 4 to 18 in bits 2-5 with a
                // 10-bit offset, 2 bytes. 3: 3 bytes with length minus 2 (1 to 31) in bits 2-6, or
                // 4 bytes with bits 2-6 zero and length minus 3 in bits 7-14.
                if (matchLen == 3 && offset <= 63) {
                    fastWrite(destination, dst, offset << 2, 1);
                    dst++;
                } else if (matchLen == 3 && offset <= 16383) {
                    fastWrite(destination, dst, (offset << 2) | 1, 2);
                    dst += 2;
                } else if (matchLen <= 18 && offset <= 1023) {
                    // Example: length 10, offset 100 gives (7<<2)|(100<<6)|2 = 6430, written as
                    // bytes 1E 19.
                    fastWrite(destination, dst, ((matchLen - 3) << 2) | (offset << 6) | 2, 2);
                    dst += 2;
                } else if (matchLen <= 33) {
                    fastWrite(destination, dst, ((matchLen - 2) << 2) | (offset << 7) | 3, 3);
                    dst += 3;
                } else {
                    fastWrite(destination, dst, ((long) (matchLen - 3) << 7) | ((long) offset << 15) | 3, 4);
                    dst += 4;
                }
            } else {
                destination[dst] = source[src];
                cwordVal = cwordVal >>> 1;
                src++;
                dst++;
            }
        }
        // Tail: the remaining bytes go out as literals, still writing out control words as they
        // fill.
        while (src <= source.length - 1) {
            if ((cwordVal & 1) == 1) {
                fastWrite(destination, cwordPtr, (cwordVal >>> 1) | 0x80000000L, 4);
                cwordPtr = dst;
                dst += CWORD_LEN;
                cwordVal = 0x80000000L;
            }
            destination[dst] = source[src];
            src++;
            dst++;
            cwordVal = cwordVal >>> 1;
        }
        // Shifts the last, partly used word until its sentinel reaches bit 0, so its first item
        // lands in bit 0 as in a full word; the unused high bits stay 0.
        while ((cwordVal & 1) != 1) {
            cwordVal = cwordVal >>> 1;
        }
        fastWrite(destination, cwordPtr, (cwordVal >>> 1) | 0x80000000L, CWORD_LEN);
        // The header goes in last, with dst as the final block length.
        writeHeader(destination, level, true, dst, source.length);
        byte[] block = new byte[dst];
        System.arraycopy(destination, 0, block, 0, dst);
        return block;
    }
}
