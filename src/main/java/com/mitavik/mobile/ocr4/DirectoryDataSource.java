/*
 * Resolves data file names against one directory and wraps each regular file's stream with its
 * byte length.
 */
package com.mitavik.mobile.ocr4;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Data files from a directory of the file system.
 */
public class DirectoryDataSource implements DataSource {
    private final String path;

    public DirectoryDataSource(String path) {
        this.path = path;
    }

    @Override
    public SizedInputStream getSizedInputStream(String dataFileName) throws IOException {
        File file = new File(path, dataFileName);
        // Returns null for a missing name or a directory, as DataSource allows; the caller owns
        // the returned stream.
        if (!file.isFile())
            return null;
        return new SizedInputStream(new FileInputStream(file), file.length());
    }
}
