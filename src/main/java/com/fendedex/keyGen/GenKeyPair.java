package com.fendedex.keyGen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Generates a key pair and writes each key as a serialized Java object, first moving any existing
 * key file to an archive directory under a timestamped name.
 */
public class GenKeyPair {
	/**
	 * Filled in main before generateKeyPair runs; the algorithm and public key paths are read from
	 * it.
	 */
	private static Properties prop = new Properties();
	private Logger log = Logger.getLogger(this.getClass().getName());
	private static final String PRIVATE_KEY_PATH = "./keys/RSAPriv.key";
	private static final String ARCHIVE_PRIVATE_KEY_PATH = "./keys/archive";
	
	/**
	 * Matches a single CR or LF character, so replaceCRLF strips every one of them.
	 */
	private static final String REGEX ="[\r\n]";
	
	/** This method removes the CR and LF from the 
	 * properties file
	 * @param input
	 * @param regex
	 * @return String
	 */
	private String replaceCRLF(String input, String regex)
	{
		// Checks whether the input is null or empty
		if ((input == null) || ("".equals(input)))
		{
			// A missing property arrives here as null and is passed back as null.
			return input;
		}
		
		// Compiles the pattern for regular Expression
		Pattern p = Pattern.compile(regex);
		
		// Searches for occurrences of the pattern in the given input string
		Matcher m = p.matcher(input);
		
		// Returns string where the regex is replaced by Blank(i.e empty strings)
		return m.replaceAll("");	
	}
	
	
	/**
	 * The public key is written before the private key, so a failure there leaves the existing
	 * private key file unrenamed and untouched.
	 */
	public void generateKeyPair() throws Exception {
		
		SecureRandom sr = new SecureRandom();
		
		//Generate the pseudo-random bytes for the secure random.
		byte[] pseudoRandom = new byte[100];
		sr.nextBytes(pseudoRandom);
		
		KeyPairGenerator kpg= KeyPairGenerator.getInstance(replaceCRLF(prop.getProperty(GenKeyPairConstants.TRANSFORMATION_ALGO), REGEX ));
		
		// The key size is fixed at 2048 bits whatever algorithm the property names.
		kpg.initialize(2048, sr);
		log.info("Key Pair Initialized......");
		log.info("The keysize is 2048 bits and the transformation algorithm used is " +replaceCRLF(prop.getProperty(GenKeyPairConstants.TRANSFORMATION_ALGO), REGEX ));
		KeyPair kp = kpg.genKeyPair();
		Key pubKey = kp.getPublic();



		ObjectOutputStream oosPub = null;
		
		File fpubKey= new File(replaceCRLF(prop.getProperty(GenKeyPairConstants.PUBLIC_KEY_PATH), REGEX ));//Fetch the public key location from properties file
		File fprivKey= new File(PRIVATE_KEY_PATH);
		
		// Checks for an old public key and moves it to the archive as (yyyyMMddHHmmss)_PREVIOUS PUBLIC KEYFILE NAME
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Computed once so both archived files share the same prefix, e.g. RSAPriv.key becomes
		// <yyyyMMddHHmmss>_RSAPriv.key in ./keys/archive.
		String dateString = sdf.format(new Date());
		
		try {log.info("Generating public key ....");
			if(fpubKey.exists())
			{
				log.info("Archiving the older public key ....");
				if (!fpubKey.renameTo(new File(replaceCRLF(prop.getProperty(GenKeyPairConstants.ARCHIVE_PUBLIC_KEY_PATH), REGEX ) + System.getProperty("file.separator") + dateString+ "_" + fpubKey.getName())))
					throw new IOException("File " + fpubKey.getName() + " could not be archived");
				log.info("File " + fpubKey.getName() + " renamed to " + dateString + "_" + fpubKey.getName());
			}
			
			// Same property as fpubKey, so the new key takes the old file's place.
			oosPub = new ObjectOutputStream(new FileOutputStream(replaceCRLF(prop.getProperty(GenKeyPairConstants.PUBLIC_KEY_PATH), REGEX )));
			oosPub.writeObject(pubKey);
			log.info("Public key generated successfully");
		} catch (IOException io) {
			log.error("IOException occured");
			Throwable th = new Throwable(io.getMessage());
			log.error(io.getMessage(), th);
			throw io;
		} catch (Exception e) {
			Throwable th = new Throwable(e.getMessage());
			log.error(e.getMessage(), th);
			throw e;
		} finally {
			// Closing in finally runs even when writeObject throws; the exception is still
			// rethrown.
			if (oosPub != null) {
				oosPub.close();
			}
		}

		Key privKey = kp.getPrivate();
		ObjectOutputStream oosPriv=null;
		log.info("Generating private key ....");
		try {
			if(fprivKey.exists())
			{
				log.info("Archiving the older private key ....");
				if (!fprivKey.renameTo(new File(ARCHIVE_PRIVATE_KEY_PATH + System.getProperty("file.separator") + dateString + "_" + fprivKey.getName())))
					throw new IOException("File " + fprivKey.getName() + " could not be archived");
				log.info("File " + fprivKey.getName() + " renamed to " + dateString + "_" + fprivKey.getName());
			}
			oosPriv = new ObjectOutputStream(new FileOutputStream(PRIVATE_KEY_PATH));
			oosPriv.writeObject(privKey);
			log.info("Private key generated successfully");
		} catch (IOException io) {
			log.error("IOException occured");
			Throwable th = new Throwable(io.getMessage());
			log.error(io.getMessage(), th);
			throw io;
		} catch (Exception e) {
			Throwable th = new Throwable(e.getMessage());
			log.error(e.getMessage(), th);
			throw e;
		} finally {
			if (oosPriv != null) {
				oosPriv.close();
			}
		}

	}

    public static void main(String[] args) {
		GenKeyPair objGenKeyPair = new GenKeyPair();
		
		try{
			// Configure the logging from the log4j file and load the properties file
			DOMConfigurator.configure(objGenKeyPair.getClass().getClassLoader().getResource(System.getProperty(GenKeyPairConstants.LOG4j_FILE)));
			// Both resource names come from JVM system properties, so they must be set at startup.
			try (InputStream in = objGenKeyPair.getClass().getClassLoader().getResourceAsStream(System.getProperty(GenKeyPairConstants.PROPERTIES_FILE))) {
				prop.load(in);
			}

			objGenKeyPair.log.info("Start of KeyPair Generation Process");
			objGenKeyPair.generateKeyPair();
			
			System.out.println("\nThe Keypair : "+prop.getProperty(GenKeyPairConstants.PUBLIC_KEY_PATH) +" and "+PRIVATE_KEY_PATH+" is generated successfully");
			objGenKeyPair.log.info("End of KeyPair Generation Process, the KeyPair generation is successful.");
		}catch(Exception e)
		{
			// Errors are only logged; main returns normally.
			Throwable th = new Throwable(e.getMessage());
			objGenKeyPair.log.error(e.getMessage(), th);
		}
	}
}
