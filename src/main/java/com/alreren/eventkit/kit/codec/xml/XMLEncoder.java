/*
 * Writes an object as XML bytes with Jackson's XmlMapper, through a StAX writer built over an
 * in-memory buffer. Any failure becomes a ServiceException. The writer is closed in the finally
 * block, and a failure to close it is only logged.
 */
package com.alreren.eventkit.kit.codec.xml;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.codec.Encoder;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLEncoder implements Encoder {
    private static final Logger logger = LoggerFactory.getLogger(XMLEncoder.class);

    @Override
    public byte[] encode(Object message) {
        // Declared outside the try so that the finally block can close the writer on both the
        // success path and the failure path.
        XMLStreamWriter writer = null;
        try {
            XmlMapper xmlMapper = new XmlMapper();
            XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                writer = outputFactory.createXMLStreamWriter(output);
                xmlMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
                xmlMapper.writeValue(writer, message);
                // The bytes are copied out before the finally block runs. Closing an
                // XMLStreamWriter does not close the stream beneath it, and closing a
                // ByteArrayOutputStream has no effect.
                return output.toByteArray();
            }
        } catch (Exception e) {
            throw new ServiceException("SY99999999", "failed to encode object, error:%s", e);
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (Exception e) {
                    // The close exception itself is not logged. If the bytes were already built,
                    // they are still returned.
                    logger.error("failed to close xml stream writer");
                }
            }
        }
    }

}
