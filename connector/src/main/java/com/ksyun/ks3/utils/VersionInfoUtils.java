/*
 * Builds the SDK version and user-agent strings, computing each on first request and caching it in
 * a static field. The version comes from a pom.properties resource on the classpath. The default
 * agent adds the OS name, OS version, architecture and Java version to that version, and the
 * encryption agent appends a suffix to the default agent.
 */
package com.ksyun.ks3.utils;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;

/*
 * User Agent: ks3-kss-java-sdk[Version]/[Operating System/version]/[Runtime Environment/version]
 *
 * ks3-kss-java-sdk/1.0(Windows/7/X86_64;1.6.0_26) means that the request is sent by ks3 java sdk version 1.0, 
 * using JDK 1.6 update 26 on Windows 7 64 bits.
 */
public class VersionInfoUtils {

	private static final String VERSION_INFO_FILE = "META-INF/maven/com.ksyun/ks3-kss-java-sdk/pom.properties";

	private static final String USER_AGENT_PREFIX = "ks3-kss-java-sdk";

	private static final String ENCRYPTION_CLIENT_UA_SUFFIX = " ks3EncryptionClient";

	/**
	 * Stays null if the properties file has no version key, so getVersion then reloads the file on
	 * every call.
	 */
	private static String version = null;

	private static String defaultUserAgent = null;

	private static String encryptionClientUserAgent = null;

	public static String getVersion() {
		if (version == null)
			initializeVersion();

		return version;
	}

	public static String getDefaultUserAgent() {

		if (defaultUserAgent == null) {
			defaultUserAgent = USER_AGENT_PREFIX + "/" + getVersion() + "("
					+ getOsAndJdkVersion() + ")";
		}

		return defaultUserAgent;
	}

	public static String getEncryptionUserAgent() {
		// The suffix starts with a space, which separates it from the default agent's closing
		// parenthesis.
		if (encryptionClientUserAgent == null)
			encryptionClientUserAgent = getDefaultUserAgent()
					+ ENCRYPTION_CLIENT_UA_SUFFIX;

		return encryptionClientUserAgent;
	}
	private static String getOsAndJdkVersion() {
		return System.getProperty("os.name") + "/" + System.getProperty("os.version") + "/"
				+ System.getProperty("os.arch") + ";" + System.getProperty("java.version");
	}
	

	private static void initializeVersion() {
		
		InputStream inputStream = VersionInfoUtils.class.getClassLoader()
				.getResourceAsStream(VERSION_INFO_FILE);
		Properties versionInfoProperties = new Properties();

		// try-with-resources accepts a null resource, so the null check inside still runs. Its
		// exception lands in the catch, which sets the fallback version.
		try (InputStream stream = inputStream) {
			if (inputStream == null)
				throw new IllegalArgumentException(VERSION_INFO_FILE
						+ " not found on classpath");
			versionInfoProperties.load(inputStream);
			version = versionInfoProperties.getProperty("version");

		} catch (Exception e) {
			LogFactory.getLog(VersionInfoUtils.class).error(
					"Unable to load version information for the running SDK: ",
					e);
			version = "unknown-version";
		}
	}
}
