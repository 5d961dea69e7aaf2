/*
 * Lazily reads the installed.version property from the classpath resource of the same name,
 * through the context class loader, on the first getVersion call. The value is kept in a single
 * shared instance.
 */
package com.torrotix.commons.webext.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Singleton access for installed version.
 */
public class InstalledVersion {
    /**
     * Created when the class loads, so getInstance never has to build it.
     */
    private static InstalledVersion instance = new InstalledVersion();
    private static final Logger log = Logger.getLogger(InstalledVersion.class);
    
    public static synchronized InstalledVersion getInstance() {
        return instance;
    }

    private String version = null;
    
    private InstalledVersion() {
        super();
    }
    
    public String getVersion() {
        // The read is retried on each call until it yields a value. A missing resource, an
        // IOException or an absent key leaves version null, and null is returned.
        if (version == null) {
            Properties versionProps = new Properties();
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl.getResourceAsStream("installed.version");
            if (in == null) {
                log.error("Could not locate installed.version file in the classpath!!!");
            } else {
                try {
                    versionProps.load(in);
                    version = versionProps.getProperty("installed.version");
                } catch (IOException e) {
                    log.error(e, e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {}
                    }
                }
            }
        }
        
        return this.version;
    }
}
