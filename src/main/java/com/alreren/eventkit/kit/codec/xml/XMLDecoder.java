/*
 * Reads an XML body into the requested class with Jackson's XmlMapper. Parsing goes through a StAX
 * reader that has DTD support and external entities turned off. A null or empty body gives null,
 * and any failure becomes a ServiceException.
 */
package com.alreren.eventkit.kit.codec.xml;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.codec.Decoder;

import java.io.ByteArrayInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class XMLDecoder implements Decoder {
    @Override
    public <T> T decode(byte[] body, Class<T> clazz) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            XmlMapper xmlMapper = new XmlMapper();
            XMLInputFactory factory = XMLInputFactory.newFactory();
            // block DTDs and external entities in incoming bodies
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The mapper reads from this preconfigured reader rather than from the raw bytes, so
            // the factory settings above govern the parse.
            XMLStreamReader streamReader = factory.createXMLStreamReader(new ByteArrayInputStream(body));
            xmlMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
            return xmlMapper.readValue(streamReader, clazz);
        } catch (Exception e) {
            throw new ServiceException("SY99999999", "failed to decode body, error:%s", e);
        }
    }
}
