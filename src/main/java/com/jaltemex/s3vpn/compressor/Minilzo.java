/*
 * Wraps a native LZO codec: the class's static block loads the native library once, and the
 * compress and decompress methods run in that library.
 */
package com.jaltemex.s3vpn.compressor;

public class Minilzo {
    static {
        try {
            System.loadLibrary("minilzo_jni");
            System.out.println("Minilzo codec init");
            opened = true;
        } catch (Throwable e) {
            opened = false;
            e.printStackTrace();
            System.out.println("Minilzo codec init failed");
        }

    }
    /**
     * Declared after the static block but with no initializer, so the value set there stays; it is
     * false if the load threw any Throwable.
     */
    static boolean opened;

    public Minilzo() {
    }

    public native int LZOCompress(byte[] input, int inputLength, byte[] output, int[] outputLength);

    public native int LZODecompress(byte[] input, int inputLength, byte[] output, int[] outputLength);


}
