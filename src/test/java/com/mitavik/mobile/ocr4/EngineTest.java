/*
 * Robolectric tests of the ocr4 Engine, run under DeviceRunner with the AcceptingLicense shadow.
 * Each test builds data sources over temporary folders and creates the singleton through engineOn
 * or Engine.createInstance, and tearDown destroys it so that every test starts with no instance.
 * The tests cover the singleton and the holders it hands out, a licence with no data, the order in
 * which data files are looked up, DataArrays filled concurrently, and which languages the data
 * files make available.
 */
package com.mitavik.mobile.ocr4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mitavik.mobile.rtr.Engine.LicenseException;
import com.mitavik.stubs.DeviceRunner;
import com.mitavik.stubs.ShadowDataArray;
import com.mitavik.testing.AcceptingLicense;

import static com.mitavik.testing.TestFiles.read;
import static com.mitavik.testing.TestFiles.write;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** ocr4.Engine behind the licence: instance, holders, data files and languages. */
@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
public class EngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Without this step, createInstance in the next test would return the singleton left by
        // this one, as the first test shows.
        Engine.destroyInstance();
    }

    /**
     * Builds a licence whose data is a three-byte file read through a DirectoryDataSource; close
     * frees the DataArray that it holds.
     */
    private License license() throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return new License() {
            final DataArray data = new DataArray(new DirectoryDataSource(file.getParent()).getSizedInputStream(file.getName()));

            @Override
            public void close() {
                data.free();
            }

            @Override
            protected DataArray getLicenseData() {
                return data;
            }
        };
    }

    /**
     * Creates one DirectoryDataSource per directory in the given order, which is the lookup order
     * the tests rely on.
     */
    private Engine engineOn(File... directories) throws Exception {
        DataSource[] sources = new DataSource[directories.length];
        for (int i = 0; i < directories.length; i++)
            sources[i] = new DirectoryDataSource(directories[i].getPath());
        return Engine.createInstance(context, Arrays.asList(sources), license());
    }

    @Test
    public void createInstanceIsASingletonAndDestroyClosesEveryHolder() throws Exception {
        Engine engine = engineOn(folder.getRoot());
        // A second createInstance, even with other sources and a new licence, returns the existing
        // instance.
        assertSame(engine, Engine.getInstance());
        assertSame(engine, Engine.createInstance(context, Collections.<DataSource>emptyList(), license()));

        // The holders the engine hands out keep a context until destroyInstance clears it.
        RecognitionManagerImpl manager = (RecognitionManagerImpl) engine.getRecognitionManager(new RecognitionConfiguration());
        FrameMerger merger = engine.getFrameMerger();
        assertNotNull(manager.getContext());
        assertNotNull(merger.getContext());

        Engine.destroyInstance();
        assertNull(Engine.getInstance());
        assertNull(manager.getContext());
        assertNull(merger.getContext());
    }

    @Test
    public void aRefusedLicenceCreatesNoEngine() {
        List<DataSource> sources = Collections.emptyList();
        // A licence that returns no data must make createInstance throw LicenseException and leave
        // no instance behind.
        License refused = new License() {
            @Override
            public void close() {
            }

            @Override
            protected DataArray getLicenseData() {
                return null;
            }
        };
        assertThrows(LicenseException.class, () -> Engine.createInstance(context, sources, refused));
        assertNull(Engine.getInstance());
    }

    @Test
    public void openDataFileTakesTheFirstSourceThatHasTheFile() throws Exception {
        File first = folder.newFolder("first");
        File second = folder.newFolder("second");
        write(first, "both.rom", "first");
        write(second, "both.rom", "second");
        write(second, "only.rom", "second");
        // Both folders hold both.rom with different text, so the content that is read shows which
        // source won.
        Engine engine = engineOn(first, second);

        assertEquals("first", read(engine.openDataFile("both.rom")));
        assertEquals("second", read(engine.openDataFile("only.rom")));
        assertThrows(IOException.class, () -> engine.openDataFile("none.rom"));

        // setDataSources replaces the whole list, so both.rom now comes from the second folder.
        engine.setDataSources(Collections.<DataSource>singletonList(new DirectoryDataSource(second.getPath())));
        assertEquals("second", read(engine.openDataFile("both.rom")));
    }

    @Test
    public void dataArraysFilledOnTwoThreadsKeepTheirOwnBytes() throws Exception {
        // each file is many copy buffers long, so the two fills overlap
        byte[][] contents = {new byte[16 << 20], new byte[16 << 20]};
        // Each file is 16 << 20 = 16,777,216 bytes of a single letter: 'a' for the first and 'b'
        // for the second.
        Arrays.fill(contents[0], (byte) 'a');
        Arrays.fill(contents[1], (byte) 'b');
        // One source is shared by both threads; the assertions check that reads through it do not
        // mix bytes between the two arrays.
        DataSource source = new DirectoryDataSource(folder.getRoot().getPath());
        DataArray[] arrays = new DataArray[2];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            String name = i + ".rom";
            Files.write(new File(folder.getRoot(), name).toPath(), contents[i]);
            // Copied to an effectively final local so that the lambda can capture it.
            int index = i;
            threads[i] = new Thread(() -> {
                try {
                    arrays[index] = new DataArray(source.getSizedInputStream(name));
                } catch (IOException e) {
                    // The exception ends only that thread, so the test then fails on the null
                    // array when it compares the contents.
                    throw new UncheckedIOException(e);
                }
            });
        }
        for (Thread thread : threads)
            thread.start();
        for (Thread thread : threads)
            thread.join();
        for (int i = 0; i < 2; i++) {
            // ShadowDataArray exposes the bytes behind the native pointer, so the whole content is
            // compared, not just the length.
            assertArrayEquals(contents[i], ShadowDataArray.bytes(arrays[i].getPointerToNativeArray()));
            arrays[i].free();
        }
    }

    @Test
    public void languagesAreAvailableWhenTheirDataFilesExist() throws Exception {
        // Only whether a file exists matters here; the contents are arbitrary text.
        write(folder.getRoot(), "patterns/European.rom", "patterns");
        write(folder.getRoot(), "dictionaries/English.edc", "dictionary");
        write(folder.getRoot(), "German.edc", "dictionary");
        write(folder.getRoot(), "bcr/English.akw", "keywords");
        Engine engine = engineOn(folder.getRoot());

        // English has a file under dictionaries and German has one at the root. Afrikaans is
        // expected as well without a file of its own, while French, Japanese, Undefined and MRZ
        // are not expected.
        Set<RecognitionLanguage> ocr = engine.getLanguagesAvailableForOcr();
        assertTrue(ocr.contains(RecognitionLanguage.English));
        assertTrue(ocr.contains(RecognitionLanguage.German));
        assertTrue(ocr.contains(RecognitionLanguage.Afrikaans));
        assertFalse(ocr.contains(RecognitionLanguage.French));
        assertFalse(ocr.contains(RecognitionLanguage.Japanese));
        assertFalse(ocr.contains(RecognitionLanguage.Undefined));
        assertFalse(ocr.contains(RecognitionLanguage.MRZ));
        assertTrue(engine.isLanguageAvailableForOcr(RecognitionLanguage.English));

        // Only English has a bcr keywords file, and the set of BCR languages is exactly that one
        // language.
        assertEquals(Collections.singleton(RecognitionLanguage.English), engine.getLanguagesAvailableForBcr());
        assertFalse(engine.isLanguageAvailableForBcr(RecognitionLanguage.German));
    }
}
