package com.mitavik.mobile.ocr4;

import java.io.IOException;

/**
 * A place the engine reads its data files from.
 */
public interface DataSource {
    /**
     * @return the stream of the named file, or null if this source has no such file
     */
    SizedInputStream getSizedInputStream(String dataFileName) throws IOException;
}
