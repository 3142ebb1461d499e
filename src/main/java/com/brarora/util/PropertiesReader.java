/*
 * Loads the file once, when the class is first used, into one shared Properties; a failed load is
 * printed and swallowed, so lookups then give null.
 */
package com.brarora.util;

import java.util.Properties;

// Reads the settings in config.properties on the classpath
public class PropertiesReader {

    private static Properties props = new Properties();

    static {
        try {
            props.load(PropertiesReader.class.getResourceAsStream("/config.properties"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getProperty(String key) {

        return props.getProperty(key);
    }
}
