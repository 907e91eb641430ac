/*
 * Converts an int to four bytes, most significant first; for example, 258 gives 0, 0, 1, 2.
 */
package com.alreren.eventkit.common.serializer;

public class ByteConvertUtils {

    /**
     * int 转 4 字节，大端序。
     */
    public static byte[] int2Bytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
