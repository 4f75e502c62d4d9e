/*
 * Base64 encoder and decoder over the A–Z, a–z, 0–9, '+', '/' alphabet with '=' padding. Both use
 * two tables filled once in the static block: enc maps a 6-bit value to its character, and dec
 * maps a character code below 128 back. encode packs each 3 bytes into 4 characters, and decode
 * reverses that and returns null for input it cannot place. main checks round trips with
 * assertions.
 */
package com.ralvelor.authentization;

public class Base64 {

    static char[] enc = new char[64];

    static byte[] dec = new byte[128];

    static {
        // encoding table
        byte i = 0;
        // i is the next free slot, and the runs fill 26 + 26 + 10 + 2 = 64 entries.
        for (char c = 'A'; c <= 'Z'; c++) {
            enc[i++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            enc[i++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            enc[i++] = c;
        }
        enc[i++] = '+';
        enc[i] = '/';

        // inverse table
        for (i = 0; i < enc.length; i++) {
            // Characters outside the alphabet map to 0; decode gives null for chars of 128 or more.
            dec[enc[i]] = i;
        }
    }

    public static String encode(byte[] data) {
        int size = data.length;
        // The output is rounded up to whole 4-character groups: 5 bytes give (5+2)/3*4 = 8
        // characters.
        char[] resultArr = new char[(size + 2) / 3 * 4];

        // encoding loop
        int i = 0;
        int j = 0;
        while (i < size) {
            byte b1 = data[i++];
            // Bytes missing from the last group read as 0, and the characters they produce are
            // overwritten by the padding step.
            byte b2 = i < size ? data[i++] : 0;
            byte b3 = i < size ? data[i++] : 0;
            // & 0xff clears sign extension of negative bytes before the shift, keeping each index
            // within 0–63.
            resultArr[j++] = enc[(b1 & 0xff) >>> 2];
            resultArr[j++] = enc[(b1 << 4 & 0x3f) | ((b2 & 0xff) >>> 4)];
            resultArr[j++] = enc[(b2 & 0x0f) << 2 | ((b3 & 0xff) >>> 6)];
            resultArr[j++] = enc[b3 & 0x3f];
        }

        // Pad with trailing '='
        int mod = 3 - size % 3;
        // Example: size 4 gives mod 2, so the last two characters become '=', while size 3 gives
        // mod 3 and nothing changes. Case 2 falls through into case 1 so that it writes two.
        switch (mod) {
        case 2:
            resultArr[--j] = '=';
        case 1:
            resultArr[--j] = '=';
        default:
        }
        return new String(resultArr);
    }

    public static byte[] decode(String encoded) {
        if (encoded.isEmpty()) return new byte[0];
        // how many padding characters at end?
        int strLen = encoded.length();
        // A length of 4n+1 (such as a single char) or a char of 128 or more is not Base64: null.
        if (strLen % 4 == 1 || encoded.chars().anyMatch(c -> c >= dec.length)) return null;
        // Example: "Zg==" gives 4*3/4 = 3, minus two '=' leaves 1 byte.
        int resLen = (strLen * 3) / 4;
        if (encoded.charAt(strLen - 1) == '=') resLen--;
        // strLen is at least 2 here because empty and one-character inputs have already returned.
        if (encoded.charAt(strLen - 2) == '=') resLen--;
        // '=' in a short final group leaves no room for that group's first byte: null.
        if (resLen <= (strLen - 1) / 4 * 3) return null;

        byte[] resArr = new byte[resLen];
        int i = 0, j = 0;
        while (i < strLen) {
            byte c1 = dec[encoded.charAt(i++)];
            byte c2 = dec[encoded.charAt(i++)];
            // An unpadded tail of 2 or 3 characters reads its missing characters as 0, as does '='
            // through dec, and the j < resLen checks stop writes past the result.
            byte c3 = i < strLen ? dec[encoded.charAt(i++)] : 0;
            byte c4 = i < strLen ? dec[encoded.charAt(i++)] : 0;
            resArr[j++] = (byte) ((c1 << 2 | c2 >>> 4) & 0xff);
            if (j < resLen) resArr[j++] = (byte) ((c2 & 0x0f) << 4 | ((c3 >>> 2) & 0xf));
            if (j < resLen) resArr[j++] = (byte) ((c3 & 3) << 6 | c4);
        }
        return resArr;
    }

    public static void main(String[] args) {
        // These assertions run only with -ea on the JVM, and otherwise main just prints.
        assert encode("".getBytes()).equals("");
        assert encode("f".getBytes()).equals("Zg==");
        assert encode("fo".getBytes()).equals("Zm8=");
        assert encode("foo".getBytes()).equals("Zm9v");
        assert encode("foob".getBytes()).equals("Zm9vYg==");
        assert encode("fooba".getBytes()).equals("Zm9vYmE=");
        assert encode("foobar".getBytes()).equals("Zm9vYmFy");

        assert new String(decode(encode("".getBytes()))).equals("");
        assert new String(decode(encode("f".getBytes()))).equals("f");
        assert new String(decode(encode("fo".getBytes()))).equals("fo");
        assert new String(decode(encode("foo".getBytes()))).equals("foo");
        assert new String(decode(encode("foob".getBytes()))).equals("foob");
        assert new String(decode(encode("fooba".getBytes()))).equals("fooba");
        assert new String(decode(encode("foobar".getBytes()))).equals("foobar");

        System.out.println(new String(decode("eyJfQ0FTX1RPS0VOIjoiU1QtODctbm8yMVJ4UlZlRTRPM2Z2NVVoYmUtc3NvX21zMSJ9")));
        System.out.println(new String(decode(
                "eyJDQVNfVVNFUk5BTUUiOiJiMjMxODUiLCJfQ0FTX1RPS0VOIjoiU1QtODctbm8yMVJ4UlZlRTRPM2Z2NVVoYmUtc3NvX21zMSJ9")));
    }
}
