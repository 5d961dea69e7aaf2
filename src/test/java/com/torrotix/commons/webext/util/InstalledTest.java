/*
 * Checks how installed.properties and installed.version are found through the thread's context
 * class loader, read, and written back. Tests that swap the loader put the previous one back in a
 * finally block, so later tests see the normal class path.
 */
package com.torrotix.commons.webext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * installed.properties and installed.version are read from the class path (src/test/resources).
 */
public class InstalledTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void propertiesAreLoadedAndWrittenBack() throws Exception {
        InstalledProperties properties = new InstalledProperties();
        assertEquals("Test Server", properties.getProperty("server.name"));
        try {
            // setProperty writes the file at once, so a fresh instance already reads the new
            // value.
            properties.setProperty("test.written", "yes");
            assertEquals("yes", new InstalledProperties().getProperty("test.written"));
        }
        finally {
            // Removes the key and stores again, leaving the test resource as it was.
            properties.remove("test.written");
            properties.storeDefault();
        }
    }

    @Test
    public void missingPropertiesFileIsReported() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // A loader with no URLs and no parent finds no resource, which the constructor reports as
        // a NullPointerException.
        thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
        try {
            new InstalledProperties();
            fail();
        }
        catch (NullPointerException expected) {
            assertEquals("Did not find resource installed.properties", expected.getMessage());
        }
        finally {
            thread.setContextClassLoader(loader);
        }
    }

    @Test
    public void propertiesAreWrittenInAFolderWithASpaceAndWriteFailuresAreThrown() throws Exception {
        // The space appears as %20 in the loader's URL; the write and the reread must still reach
        // this file.
        File file = new File(folder.newFolder("install dir"), "installed.properties");
        file.createNewFile();
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[] {file.getParentFile().toURI().toURL()}, null));
        try {
            InstalledProperties properties = new InstalledProperties();
            properties.setProperty("server.name", "Spaced");
            assertEquals("Spaced", new InstalledProperties().getProperty("server.name"));

            // Turning the file into a directory makes the next write fail, and that failure must
            // surface as IllegalStateException.
            file.delete();
            file.mkdir();
            try {
                properties.setProperty("server.name", "Lost");
                fail();
            }
            catch (IllegalStateException expected) {
                assertEquals("Could not write installed.properties", expected.getMessage());
            }
        }
        finally {
            thread.setContextClassLoader(loader);
        }
    }

    @Test
    public void versionIsReadFromTheVersionFile() {
        assertEquals("1.2.3", InstalledVersion.getInstance().getVersion());
    }
}
