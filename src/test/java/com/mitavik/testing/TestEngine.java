/*
 * Builds an ocr4 Engine over a temporary data folder. dataFolder writes each file the engine looks
 * for at its expected path, with short text contents, and TestRtrEngine reuses it as that engine's
 * assets path. create serves the folder through a DirectoryDataSource and passes a License whose
 * data is read from one of those files; the License's close frees that data.
 */
package com.mitavik.testing;

import android.content.Context;

import com.mitavik.mobile.ocr4.DataArray;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.DirectoryDataSource;
import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.ocr4.License;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * An ocr4 engine behind the licence (its test class names AcceptingLicense), over a folder of data
 * files: the engine needs its pattern, dictionary and keyword files to exist; the stand-in reads
 * only the translation dictionary.
 */
public final class TestEngine {
    private TestEngine() {
    }

    public static File dataFolder(File folder) throws IOException {
        TestFiles.write(folder, "patterns/European.rom", "patterns");
        TestFiles.write(folder, "patterns/FindText.rom", "patterns");
        TestFiles.write(folder, "patterns/MRZ.rom", "patterns");
        TestFiles.write(folder, "dictionaries/English.edc", "dictionary");
        TestFiles.write(folder, "bcr/English.akw", "keywords");
        // Tab-separated word pairs, one per line, ending in a newline.
        TestFiles.write(folder, "translation/EnglishGerman.trdic", "hello\thallo\nworld\twelt\n");
        return folder;
    }

    public static Engine create(File folder) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataSource data = new DirectoryDataSource(dataFolder(folder).getPath());
        return Engine.createInstance(context, Collections.singletonList(data), new License() {
            // Read once when the License is made and handed out on each getLicenseData call until
            // close.
            final DataArray licence = new DataArray(data.getSizedInputStream("patterns/European.rom"));

            @Override
            public void close() {
                licence.free();
            }

            @Override
            protected DataArray getLicenseData() {
                return licence;
            }
        });
    }
}
