/*
 * Loads the application settings from a classpath properties resource, reading it again on every
 * call. An I/O failure comes back as an UncheckedIOException.
 */
package org.example.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ConfigurationManager {

    private static final String SETTINGS_FILE = "/appsettings.properties";

    private ConfigurationManager() {
        // Prevent instantiation
    }

    public static Properties getAppSettings() {

        Properties settings = new Properties();
        try (InputStream stream = ConfigurationManager.class.getResourceAsStream(SETTINGS_FILE)) {
            // If the resource is absent, the stream is null and Properties.load throws
            // NullPointerException, which the IOException handler does not catch.
            settings.load(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }
}
