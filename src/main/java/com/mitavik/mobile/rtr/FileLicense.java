/*
 * Copies a licence file out of a DataSource into a DataArray when constructed and hands that array
 * to the License base through getLicenseData. close frees the array. A missing file makes the
 * constructor throw FileNotFoundException.
 */
package com.mitavik.mobile.rtr;

import com.mitavik.mobile.ocr4.DataArray;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.License;
import com.mitavik.mobile.ocr4.SizedInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A licence read from a file of a data source (the application's assets).
 */
class FileLicense extends License {
    private DataArray licenseData;

    FileLicense(DataSource dataSource, String licenseFileName) throws IOException {
        try (SizedInputStream stream = dataSource.getSizedInputStream(licenseFileName)) {
            // A null stream means the data source has no file of that name.
            if (stream == null)
                throw new FileNotFoundException(licenseFileName);
            licenseData = new DataArray(stream);
        }
    }

    @Override
    protected DataArray getLicenseData() {
        return licenseData;
    }

    @Override
    public void close() {
        // Frees only once, and getLicenseData returns null afterwards.
        if (licenseData != null) {
            licenseData.free();
            licenseData = null;
        }
    }
}
