/*
 * Validates stored container data and keeps its id. A missing or empty id fails, and a token that
 * is present must parse as XML, while a null token is accepted.
 */
package com.mitavik.mobile.ocr4;

/**
 * An activation container read back from its stored data.
 */
final class RtrContainer {
    String ContainerId;

    /**
     * @return false when the data has no container id or its token cannot be parsed
     */
    boolean ParseContainerData(RtrContainerData containerData) {
        if (containerData.ContainerId == null || containerData.ContainerId.isEmpty())
            return false;
        if (containerData.XmlToken != null && !new RtrToken().ParseXmlToken(containerData.XmlToken))
            return false;
        ContainerId = containerData.ContainerId;
        return true;
    }
}
