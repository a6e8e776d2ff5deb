/*
 * Opens named files through an Android AssetManager and wraps each stream with its length, for
 * whatever reads the engine's data files.
 */
package com.mitavik.mobile.ocr4;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data files from the application's assets.
 */
public class AssetDataSource implements DataSource {
    private final AssetManager assets;

    public AssetDataSource(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public SizedInputStream getSizedInputStream(String dataFileName) throws IOException {
        // A missing asset makes open throw an IOException, so this source never returns the null
        // that DataSource allows.
        InputStream stream = assets.open(dataFileName);
        // an asset stream's available() is the length of the asset left to read
        return new SizedInputStream(stream, stream.available());
    }
}
