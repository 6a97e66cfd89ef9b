/*
 * Names the property keys GenKeyPair reads: the first three from the loaded properties file, the
 * last two from JVM system properties.
 */
package com.fendedex.keyGen;

public class GenKeyPairConstants {
	
	public static final String PUBLIC_KEY_PATH = "AbsolutePublicKey";
	public static final String TRANSFORMATION_ALGO = "XFormationAlgo";
	public static final String ARCHIVE_PUBLIC_KEY_PATH = "AbsArchivePublicKey";
	
	/**
	 * Its value is a classpath resource name, loaded before generateKeyPair runs.
	 */
	public static final String PROPERTIES_FILE = "PropertiesFile";
	public static final String LOG4j_FILE = "Log4jFile";

}
