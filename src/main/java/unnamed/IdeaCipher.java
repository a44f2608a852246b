package unnamed;

/**
 * IDEA block cipher, applied block by block (ECB) with PKCS#7-style
 * padding, used to decrypt hex-encoded strings.
 */
public final class IdeaCipher {
    /**
     * crypt pads this and uses only the first 16 bytes. A 16-byte key passes unchanged, and
     * shorter keys are filled with the pad value.
     */
    public byte[] key;

    /**
     * Decrypt a hex-encoded ciphertext and strip the last 6 characters.
     * Returns an empty string on failure.
     */
    public final String decrypt(String hex) {
        // Any failure (odd hex length, bad digit, null key, text shorter than 6 characters)
        // returns the empty string.
        String result = "";
        try {
            byte[] ct = hexToBytes(hex.getBytes());
            byte[] plain = crypt(this.key, ct, false);
            String text = new String(plain);
            // Drop the trailing 6 characters.
            return text.substring(0, text.length() - 6);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    // ── pack 2 bytes big-endian into 16-bit word ─────────────────────
    private int readWord(byte[] data, int offset) {
        // Masking after the shift stops a negative high byte from spreading sign bits: {0xAB,
        // 0xCD} gives 0xABCD.
        return ((data[offset] << 8) & 0xff00) + (data[offset + 1] & 0xff);
    }

    // ── store 16-bit word big-endian ─────────────────────────────────
    private void writeWord(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    // ── IDEA modular multiplication ──────────────────────────────────
    private int mulMod(int a, int b) {
        // Product mod 65537, with 0 standing for 65536. An operand of 0 gives 65537 - other, so 0
        // times 0 gives 1. For 256 times 256: lo 0, hi 1, 0 - 1 + 1 = 0, meaning 65536.
        int p;
        if (a == 0) {
            p = (0x10001 - b);
        } else if (b == 0) {
            p = (0x10001 - a);
        } else {
            // Two 16-bit values multiply within 32 bits, so the unsigned shift keeps hi right even
            // when the int is negative.
            int lo = (a * b) & 0xffff;
            int hi = (a * b) >>> 16;
            p = lo - hi + (lo < hi ? 1 : 0);
        }
        return p & 0xffff;
    }

    // ── expand 128-bit key into 52-word round schedule ───────────────
    private int[] expandKey(byte[] k) {
        // idx 0..7   = first 8 words (= key words 0..7)
        // idx 8..51  = derived words
        int[] z = new int[52];

        if (k.length < 16) {
            byte[] nk = new byte[16];
            System.arraycopy(k, 0, nk, nk.length - k.length, k.length);
            k = nk;
        }

        // The first 8 subkeys are the key's big-endian words. Each later one takes 16 bits of the
        // key rotated left by 25, with the source words chosen by position within the group of 8.
        for (int i = 0; i < 52; i++) {
            if (i < 8) {
                z[i] = readWord(k, i << 1);
            } else if ((i & 7) < 6) {
                z[i] = (((z[i - 7] & 127) << 9 | z[i - 6] >> 7) & 0xffff);
            } else if ((i & 7) == 6) {
                z[i] = (((z[i - 7] & 127) << 9 | z[i - 14] >> 7) & 0xffff);
            } else {
                z[i] = (((z[i - 15] & 127) << 9 | z[i - 14] >> 7) & 0xffff);
            }
        }
        return z;
    }

    // ── multiplicative inverse mod 65537 ─────────────────────────────
    private int mulInverse(int a) {
        // 0 and 1 are their own inverses. Extended Euclid on 65537, coefficients kept mod 65536;
        // e.g. 2 gives 32769, since 2 * 32769 = 65538, which is 1 mod 65537.
        if (a < 2) return a;

        int t0 = 1;
        int q2;
        int modulus = 65537;
        int t1 = modulus / a;
        int s = modulus % a;

        while (s != 1) {
            int q = a / s;
            a %= s;
            t0 = (t0 + q * t1) & 0xffff;
            if (a == 1) return t0;
            q2 = s / a;
            s %= a;
            t1 = (t1 + q2 * t0) & 0xffff;
        }
        return (1 - t1) & 0xffff;
    }

    // ── PKCS#7-style pad to multiple of `bs` ─────────────────────────
    private byte[] pad(byte[] data, int bs) {
        int len = data.length;
        // Always adds 1..bs bytes: length 13 with bs 8 gets three bytes of 3, and a full 8 gets
        // eight bytes of 8.
        int p = bs - (len % bs);
        byte[] res = new byte[len + p];
        System.arraycopy(data, 0, res, 0, len);
        for (int i = len; i < res.length; i++) {
            res[i] = (byte) p;
        }
        return res;
    }

    // ── main block operation; always runs the decryption schedule ────
    private byte[] crypt(byte[] ekey, byte[] data, boolean encrypt) {
        final int BLOCK = 8;   // IDEA block size

        ekey = pad(ekey, 16);
        // Input that is already whole blocks gains one more 8-byte block, which is also processed
        // and returned.
        data = pad(data, BLOCK);

        int totalLen = data.length;
        int numBlocks = totalLen / BLOCK;

        byte[] output = new byte[totalLen];

        // process block by block
        for (int block = 0; block < numBlocks; block++) {
            byte[] k = new byte[16];     // per-block key copy
            byte[] blk = new byte[BLOCK]; // per-block data copy
            System.arraycopy(ekey, 0, k, 0, 16);
            System.arraycopy(data, block << 3, blk, 0, BLOCK);

            // ── Stage 1: inverse key schedule (the flag is not consulted) ──
            int[] z = expandKey(k);
            int[] via = new int[52];
            int mLen = 52;
            int i = 0;

            // Decryption subkeys are the encryption ones in reverse order, multiplicative keys
            // inverted and additive keys negated mod 65536, filled from the end of via.
            int m0 = mulInverse(z[i++]);
            int a1 = 0 - z[i++] & 0xffff;
            int a2 = 0 - z[i++] & 0xffff;
            via[--mLen] = mulInverse(z[i++]);
            via[--mLen] = a2;
            via[--mLen] = a1;
            via[--mLen] = m0;
            for (int r = 1; r < 8; r++) {
                int s0 = z[i++];
                int s1 = z[i++];
                via[--mLen] = s1;
                via[--mLen] = s0;
                m0 = mulInverse(z[i++]);
                a1 = 0 - z[i++] & 0xffff;
                a2 = 0 - z[i++] & 0xffff;
                via[--mLen] = mulInverse(z[i++]);
                // inner rounds swap the two additive keys
                via[--mLen] = a1;
                via[--mLen] = a2;
                via[--mLen] = m0;
            }
            // final round keeps the additive keys in place
            int s0 = z[i++];
            int s1 = z[i++];
            via[--mLen] = s1;
            via[--mLen] = s0;
            m0 = mulInverse(z[i++]);
            a1 = 0 - z[i++] & 0xffff;
            a2 = 0 - z[i++] & 0xffff;
            via[--mLen] = mulInverse(z[i]);
            via[--mLen] = a2;
            via[--mLen] = a1;
            via[--mLen] = m0;

            // ── Stage 2: 8 rounds of the IDEA cipher ─────────────────
            int edk = 0;
            int x0 = readWord(blk, 0);
            int x1 = readWord(blk, 2);
            int x2 = readWord(blk, 4);
            int x3 = readWord(blk, 6);

            for (int r = 0; r < 8; r++) {
                int p0 = mulMod(x0, via[edk++]);
                int p1 = (x1 + via[edk++]) & 0xffff;
                int p2 = (x2 + via[edk++]) & 0xffff;
                int p3 = mulMod(x3, via[edk++]);
                int t0 = mulMod(p2 ^ p0, via[edk++]);
                int t1 = mulMod(((p1 ^ p3) + t0) & 0xffff, via[edk++]);
                int t2 = (t0 + t1) & 0xffff;
                x0 = p0 ^ t1;
                x3 = p3 ^ t2;
                x1 = t1 ^ p2;
                x2 = t2 ^ p1;
            }

            byte[] out = new byte[BLOCK];
            // The two middle words are taken crosswise, undoing the last round's swap.
            writeWord(mulMod(x0, via[edk++]), out, 0);
            // writeWord keeps only the low 16 bits, so these sums need no mask.
            writeWord(x2 + via[edk++], out, 2);
            writeWord(x1 + via[edk++], out, 4);
            writeWord(mulMod(x3, via[edk]), out, 6);

            // copy back to output at the right offset
            System.arraycopy(out, 0, output, block << 3, BLOCK);
        }
        return output;
    }

    // ── ASCII hex string → binary blob ───────────────────────────────
    private static byte[] hexToBytes(byte[] hex) {
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException("Length Not Double Num");
        }
        byte[] result = new byte[hex.length / 2];
        for (int i = 0; i < hex.length; i += 2) {
            String pair = new String(hex, i, 2);
            // A first digit of 8 or more wraps through the byte cast: "ff" gives -1.
            result[i / 2] = (byte) Integer.parseInt(pair, 16);
        }
        return result;
    }
}
