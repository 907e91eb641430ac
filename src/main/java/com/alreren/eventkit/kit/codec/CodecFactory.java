/*
 * Maps a CodecType to a new encoder or decoder for JSON, XML or raw bytes. Each call creates a
 * fresh object, so callers never share an instance.
 */
package com.alreren.eventkit.kit.codec;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.codec.json.JSONDecoder;
import com.alreren.eventkit.kit.codec.json.JSONEncoder;
import com.alreren.eventkit.kit.codec.text.TextDecoder;
import com.alreren.eventkit.kit.codec.text.TextEncoder;
import com.alreren.eventkit.kit.codec.xml.XMLDecoder;
import com.alreren.eventkit.kit.codec.xml.XMLEncoder;
import com.alreren.eventkit.kit.enums.CodecType;

public class CodecFactory {
    public static Encoder createEncoderInstance(CodecType codecType) {
        Encoder encoder;
        switch (codecType) {
            case TEXT:
                encoder = new TextEncoder();
                break;
            case JSON:
                encoder = new JSONEncoder();
                break;
            case XML:
                encoder = new XMLEncoder();
                break;
            default:
                // Reached only by a CodecType constant that has no case here. A null codecType
                // throws NullPointerException at the switch instead.
                throw new ServiceException("SY99999999", "Unsupported code type:%s", codecType);
        }
        return encoder;
    }

    public static Decoder createDecoderInstance(CodecType codecType) {
        Decoder decoder;
        switch (codecType) {
            case TEXT:
                decoder = new TextDecoder();
                break;
            case JSON:
                decoder = new JSONDecoder();
                break;
            case XML:
                decoder = new XMLDecoder();
                break;
            default:
                // Uses the same error code as the encoder branch. When a CodecType is added, both
                // switches need a case for it.
                throw new ServiceException("SY99999999", "Unsupported codec type:%s", codecType);
        }
        return decoder;
    }

}
