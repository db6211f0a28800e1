/*
 * Checks that the default user agent is "ks3-kss-java-sdk/" followed by the version found on the
 * test classpath, 9.9.9-test, then "(os.name/os.version/os.arch;java.version)" taken from the
 * running JVM's system properties.
 */
package com.ksyun.ks3.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VersionInfoUtilsTest {
    @Test
    public void userAgentCarriesTheVersionOnTheClasspathWithOsAndJdk() {
        assertEquals("ks3-kss-java-sdk/9.9.9-test(" + System.getProperty("os.name") + "/"
                        + System.getProperty("os.version") + "/" + System.getProperty("os.arch") + ";"
                        + System.getProperty("java.version") + ")",
                VersionInfoUtils.getDefaultUserAgent());
    }
}
