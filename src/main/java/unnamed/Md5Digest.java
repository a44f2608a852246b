/*
 * Helpers for MD5 rounds: addUnsigned does 32-bit wrap-around addition, and ff, gg, hh and ii each
 * pass their own bitwise mix of b, c and d to step. step adds a, x and the constant, rotates left
 * by s and adds b. toHex turns one word into eight hex characters. The caller must run the 64
 * steps and keep the four state words.
 */
package unnamed;

// Helper for MD5 digest computation.
public final class Md5Digest {
    private String hexDigits = "0123456789abcdef";

    public String toHex(int digest) {
        String hex = "";
        for (int byteIndex = 0; byteIndex <= 3; byteIndex++) {
            // The shift amount parses as (byteIndex * 8) + 4, so this takes the high nibble of the
            // byte at byteIndex, starting from the least significant byte; 0x01020304 gives
            // "04030201".
            int nibbleHigh = (digest >> (byteIndex * 8) + 4) & 0xF;
            int nibbleLow = (digest >> (byteIndex * 8)) & 0xF;
            hex = new StringBuffer(String.valueOf(hex)).append(hexDigits.charAt(nibbleHigh)).append(hexDigits.charAt(nibbleLow)).toString();
        }
        return hex;
    }

    public int addUnsigned(int a, int b) {
        // Adds the low 31 bits and then XORs both sign bits back in, which equals plain 32-bit
        // wrap-around addition.
        return ((a & 0x7FFFFFFF) + (b & 0x7FFFFFFF)) ^ (a & 0x80000000) ^ (b & 0x80000000);
    }

    private int step(int f, int a, int b, int x, int s, int t) {
        int sum = addUnsigned(addUnsigned(a, f), addUnsigned(x, t));
        // The rotation is right only for s from 1 to 31; s = 0 would OR in the unrotated sum.
        return addUnsigned((sum << s) | (sum >>> (32 - s)), b);
    }

    public int ff(int a, int b, int c, int d, int x, int s, int ac) {
        return step((b & c) | ((~ b) & d), a, b, x, s, ac);
    }

    public int gg(int a, int b, int c, int d, int x, int s, int ac) {
        return step((b & d) | (c & (~ d)), a, b, x, s, ac);
    }

    public int hh(int a, int b, int c, int d, int x, int s, int ac) {
        return step(b ^ c ^ d, a, b, x, s, ac);
    }

    public int ii(int a, int b, int c, int d, int x, int s, int ac) {
        return step(c ^ (b | (~ d)), a, b, x, s, ac);
    }
}
