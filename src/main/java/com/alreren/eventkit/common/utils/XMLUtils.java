/*
 * Parses an XML string into a dom4j Document, with external entity and external DTD loading
 * switched off on the SAX reader.
 */
package com.alreren.eventkit.common.utils;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XMLUtils {

    /**
     * 将字符串转化成Xml Document对象
     * @param xmlStr Xml字符串
     * @return 返回Document类型
     * @throws DocumentException 抛出异常
     */
    public static Document strToXml(String xmlStr) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // external entities and DTDs are never resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // A parser that does not recognise one of these features throws SAXException; it is
            // rethrown as DocumentException, so callers handle one exception type.
            throw new DocumentException(e.getMessage(), e);
        }
        // Malformed input also surfaces as DocumentException from read.
        return reader.read(new StringReader(xmlStr));
    }
}
