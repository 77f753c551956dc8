/*
 * Round-trips 40 copies of a 14-byte phrase (560 bytes) through Minilzo, and checks that both
 * directions return -5 when the output buffer is too small. Lengths come back through one-element
 * int arrays used as out parameters.
 */
package com.jaltemex.s3vpn.compressor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class MinilzoTest {
    private static final int LZO_E_OK = 0;
    private static final int LZO_E_OUTPUT_OVERRUN = -5;

    @Test
    public void compressesAndDecompressesABufferBackToItself() {
        byte[] input = new String(new char[40]).replace("\0", "tunnel packet ").getBytes(StandardCharsets.US_ASCII);
        Minilzo lzo = new Minilzo();
        // The output buffer gets the usual LZO worst-case size, length + length/16 + 67: for 560
        // bytes that is 560 + 35 + 67 = 662.
        byte[] packed = new byte[input.length + input.length / 16 + 67];
        int[] packedLength = new int[1];
        assertEquals(LZO_E_OK, lzo.LZOCompress(input, input.length, packed, packedLength));
        assertTrue(packedLength[0] > 0 && packedLength[0] < input.length);

        byte[] unpacked = new byte[input.length];
        int[] unpackedLength = new int[1];
        assertEquals(LZO_E_OK, lzo.LZODecompress(packed, packedLength[0], unpacked, unpackedLength));
        assertEquals(input.length, unpackedLength[0]);
        assertArrayEquals(input, unpacked);

        // A 10-byte buffer cannot hold 560 bytes. Compressing into a buffer exactly the input's
        // size also overruns, so callers must allocate the bound above.
        assertEquals(LZO_E_OUTPUT_OVERRUN, lzo.LZODecompress(packed, packedLength[0], new byte[10], unpackedLength));
        assertEquals(LZO_E_OUTPUT_OVERRUN, lzo.LZOCompress(input, input.length, new byte[input.length], packedLength));
    }
}
