/*
 * Holds the entries of the classpath resource installed.properties, found through the thread's
 * context class loader, and writes them back on every change. The constructor loads the resource
 * and throws NullPointerException when it is absent. Each setProperty call rewrites the whole file
 * that the resource URL points to.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;

public class InstalledProperties extends Properties {

    private static final long serialVersionUID = 1L;
    private static final String RESOURCE_NAME = "installed.properties";
    
    public InstalledProperties() throws IOException {
        super();

        this.loadDefault();
    }

    private void loadDefault() throws IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        
        InputStream installedProps = cl.getResourceAsStream(RESOURCE_NAME);
        
        try {
            if (installedProps == null) {
                throw new NullPointerException("Did not find resource " + RESOURCE_NAME);
            }
            // Properties.load stores entries through put, not setProperty, so loading does not
            // trigger a write back.
            this.load(installedProps);
        } finally {
            IO.close(installedProps);
        }
    }

    @Override
    public Object setProperty(String name, String value) {
        // A write failure is thrown after the in-memory value is set.
        Object result = super.setProperty(name, value);

        try {
            this.storeDefault();
        }
        catch (Exception e) {
            throw new IllegalStateException("Could not write " + RESOURCE_NAME, e);
        }

        return result;
    }

    public void storeDefault() throws IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // File(URI) accepts only a file: URI, so this works only when the resource sits in a
        // directory on the classpath, not inside a jar.
        OutputStream installedProps = new FileOutputStream(new File(URI.create(cl.getResource(RESOURCE_NAME).toString())));
        
        try {
            this.store(installedProps, "installed properties");
        } finally {
            IO.close(installedProps);
        }
    }
}
