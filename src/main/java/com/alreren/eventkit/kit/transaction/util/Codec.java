/*
 * Provides byte framing helpers built on Jackson JSON. encode and decode handle a frame made of a
 * four-byte length, a JSON object, and raw parameter bytes. serialParams and deSerialParams handle
 * a run of length-prefixed JSON values, one per method argument. Writers use
 * ByteConvertUtils.int2Bytes for the prefix while readers use byteArrayToInt (big-endian), so the
 * two sides agree only if both use that layout.
 */
package com.alreren.eventkit.kit.transaction.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.serializer.ByteConvertUtils;
import com.alreren.eventkit.kit.transaction.models.CallbackModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Codec {

    /**
     * Writes the length prefix, the JSON of jsonObj, and then paramData appended as-is. Because
     * the prefix covers only the JSON, decode can split the two parts.
     */
    public static byte[] encode(Object jsonObj, byte[] paramData) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        byte[] jsonBytes = mapper.writeValueAsBytes(jsonObj);

        // fill length
        byte[] lengthBytes = ByteConvertUtils.int2Bytes(jsonBytes.length);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(lengthBytes);
        baos.write(jsonBytes);
        baos.write(paramData);

        return baos.toByteArray();
    }

    /**
     * Rejects a body shorter than four bytes, or a prefix that is negative or longer than the
     * bytes left. For example, a 10-byte body with prefix 3 yields JSON from bytes 4 to 6 and
     * three bytes of paramData.
     */
    public static <T> CallbackModel<T> decode(byte[] body, Class<T> clazz) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        if (body == null || body.length < 4) {
            throw new IOException("invalid body, length prefix missing");
        }
        int length = byteArrayToInt(Arrays.copyOfRange(body, 0, 4));
        if (length < 0 || length > body.length - 4) {
            throw new IOException("invalid body, json length out of range: " + length);
        }
        byte[] jsonByte = Arrays.copyOfRange(body, 4, (length + 4));
        T object = mapper.readValue(jsonByte, clazz);
        CallbackModel<T> model = new CallbackModel<>();
        byte[] paramData = Arrays.copyOfRange(body, (length + 4), body.length);
        model.setParamData(paramData);
        model.setJsonObject(object);
        return model;
    }

    /**
     * Each argument is written as its own prefixed JSON value; Jackson writes a null argument as
     * the four-byte text null. With no arguments the result is an empty array.
     */
    public static byte[] serialParams(Object... params) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            for (Object param : params) {
                byte[] paramBytes = mapper.writeValueAsBytes(param);
                byte[] lengthBytes = ByteConvertUtils.int2Bytes(paramBytes.length);
                baos.write(lengthBytes);
                baos.write(paramBytes);
            }

            return baos.toByteArray();
        } catch (IOException e) {
            throw new ServiceException("Serialization InputParam fail, err:" + e.getMessage());
        }
    }

    /**
     * Walks the length prefixes one by one. For example, values of 2 and 5 bytes give a 15-byte
     * array, and end moves 0, then 6, then 15. An empty array returns an empty list.
     */
    public static List<byte[]> deSerialParams(byte[] paramData) {
        List<byte[]> result = new ArrayList<>();
        int end = 0;
        while (end < paramData.length) {
            if (paramData.length - end < 4) {
                throw new ServiceException("Deserialization InputParam fail, err: length prefix truncated");
            }
            int length = byteArrayToInt(Arrays.copyOfRange(paramData, end, end + 4));
            if (length < 0 || length > paramData.length - end - 4) {
                throw new ServiceException("Deserialization InputParam fail, err: param length out of range: " + length);
            }
            byte[] paramBytes = Arrays.copyOfRange(paramData, end + 4, end + length + 4);
            result.add(paramBytes);
            end = end + 4 + length;
        }
        return result;
    }

    /**
     * 转Byte[] 数组
     *
     * @param value 整型(4位)
     * @return 字节数组(长度为4)
     */
    public static byte[] intToByteArray(int value) {
        // Big-endian order: 258 becomes {0, 0, 1, 2}.
        return new byte[]{(byte) ((value & 0xFF000000) >> 24), (byte) ((value & 0x00FF0000) >> 16),
                (byte) ((value & 0x0000FF00) >> 8), (byte) ((value & 0x000000FF) >> 0)};
    }

    /**
     * 字节数组转成整数
     *
     * @param bytes 占4位的字节数字
     * @return 转换后的整型
     */
    public static int byteArrayToInt(byte[] bytes) {
        // Masking each byte with 0xFF stops sign extension; {0, 0, 1, 2} gives back 258. Only the
        // first four bytes are read.
        return (bytes[3] & 0xFF) | ((bytes[2] & 0xFF) << 8) | ((bytes[1] & 0xFF) << 16) | ((bytes[0] & 0xFF) << 24);
    }

    /**
     * 小端转大端
     *
     * @param localByte int
     * @return int
     */
    public static int little2big(int localByte) {
        int a, b, c, d;
        // Reverses the byte order, so 0x01020304 becomes 0x04030201.
        a = (localByte & 0x000000FF) << 24;
        b = (localByte & 0x0000FF00) << 8;
        c = (localByte & 0x00FF0000) >> 8;
        d = (localByte >> 24) & 0x000000FF; // >> 是带符号右移，& 保证高位补的符号位被清除
        return a | b | c | d;
    }
}
