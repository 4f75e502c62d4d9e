/*
 * Checks that Base64.encode and Base64.decode turn each of seven input strings into its expected
 * encoding and back, from empty input through one- and two-byte padded remainders to whole groups.
 */
package com.ralvelor.authentization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Base64Test {

    @Test
    void rfc4648VectorsBothWays() {
        String[][] vectors = { { "", "" }, { "f", "Zg==" }, { "fo", "Zm8=" }, { "foo", "Zm9v" }, { "foob", "Zm9vYg==" },
                { "fooba", "Zm9vYmE=" }, { "foobar", "Zm9vYmFy" } };
        for (String[] vector : vectors) {
            // The inputs are plain ASCII, so the default charset of getBytes does not change the
            // bytes.
            assertEquals(vector[1], Base64.encode(vector[0].getBytes()));
            assertEquals(vector[0], new String(Base64.decode(vector[1])));
        }
    }
}
