/*
 * Checks that a token string is well-formed XML by parsing its UTF-8 bytes with the JDK's DOM
 * parser and discarding the document.
 */
package com.mitavik.mobile.ocr4;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An activation token: an XML document.
 */
final class RtrToken {
    /**
     * @return false when the text is not a well-formed XML document
     */
    boolean ParseXmlToken(String xmlToken) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xmlToken.getBytes(StandardCharsets.UTF_8)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
