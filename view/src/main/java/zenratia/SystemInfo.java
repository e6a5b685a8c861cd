/*
 * Reads /build.properties from the classpath once, when the class first loads, and keeps it in one
 * shared instance. getBuildDate returns the build.date entry, or null when the key is missing. An
 * IOException while loading surfaces as an ExceptionInInitializerError on first use of the class.
 */
package zenratia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 *  Facts about this build, stamped into build.properties by the build.
 */
public class SystemInfo {

    private static final SystemInfo instance = new SystemInfo();

    private Properties props = new Properties();

    private SystemInfo() {
        try( InputStream in = SystemInfo.class.getResourceAsStream("/build.properties") ) {
            props.load(in);
        } catch( IOException e ) {
            throw new RuntimeException("Error loading /build.properties", e);
        }
    }

    public static SystemInfo getInstance() {
        return instance;
    }

    public String getBuildDate() {
        return props.getProperty("build.date");
    }
}
