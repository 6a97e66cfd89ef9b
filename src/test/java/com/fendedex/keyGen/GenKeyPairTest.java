/*
 * Runs GenKeyPair.main end to end and checks the key files it leaves under keys/. Before each
 * test, emptyKeys clears keys/ and keys/archive. run then picks a properties file through a system
 * property and calls main. assertPair reads both keys back and proves they form one working
 * 2048-bit RSA pair. The other tests compare raw file bytes before and after a second run, to
 * check that old keys are archived, or left in place when the config or archive directory is
 * unusable.
 */
package com.fendedex.keyGen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs GenKeyPair.main as a user starts it; the working directory is target/, so the keys land
 * in target/keys.
 */
public class GenKeyPairTest {
	private final File pub = new File("keys/RSAPub.key");
	private final File priv = new File("keys/RSAPriv.key");
	private final File archive = new File("keys/archive");

	@Before
	public void emptyKeys() {
		// mkdirs comes first because listFiles returns null for a missing directory, and one test
		// deletes keys/archive.
		archive.mkdirs();
		for (File f : archive.listFiles()) {
			f.delete();
		}
		pub.delete();
		priv.delete();
		System.setProperty(GenKeyPairConstants.LOG4j_FILE, "log4j.xml");
	}

	private void run(String properties) {
		// main gets no arguments, so this property is the only way a test chooses its
		// configuration.
		System.setProperty(GenKeyPairConstants.PROPERTIES_FILE, properties);
		GenKeyPair.main(new String[0]);
	}

	/**
	 * Both keys are stored as Java-serialized objects, so readObject gives back the key instances.
	 */
	private Object read(File f) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			return in.readObject();
		}
	}

	private void assertPair() throws Exception {
		RSAPublicKey publicKey = (RSAPublicKey) read(pub);
		RSAPrivateKey privateKey = (RSAPrivateKey) read(priv);
		assertEquals(2048, publicKey.getModulus().bitLength());
		assertEquals(2048, privateKey.getModulus().bitLength());
		// A signature made with the private key verifies under the public key only if the two come
		// from the same pair.
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(privateKey);
		signer.update("data".getBytes());
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(publicKey);
		verifier.update("data".getBytes());
		assertTrue(verifier.verify(signature));
	}

	@Test
	public void writesOneRsaKeyPair() throws Exception {
		run("GenKeyPair.properties");
		assertPair();
	}

	@Test
	public void archivesOlderKeysUnderOneTimestamp() throws Exception {
		run("GenKeyPair.properties");
		byte[] oldPub = Files.readAllBytes(pub.toPath());
		byte[] oldPriv = Files.readAllBytes(priv.toPath());
		run("GenKeyPair.properties");

		String[] names = archive.list();
		// Sorting puts RSAPriv before RSAPub, since 'r' < 'u', so names[0] is the private key
		// whose 14-digit prefix the public key must share.
		Arrays.sort(names);
		assertEquals(2, names.length);
		assertTrue(names[0], names[0].matches("\\d{14}_RSAPriv\\.key"));
		assertEquals(names[0].substring(0, 14) + "_RSAPub.key", names[1]);
		assertArrayEquals(oldPriv, Files.readAllBytes(new File(archive, names[0]).toPath()));
		assertArrayEquals(oldPub, Files.readAllBytes(new File(archive, names[1]).toPath()));
		assertFalse(Arrays.equals(oldPub, Files.readAllBytes(pub.toPath())));
		assertFalse(Arrays.equals(oldPriv, Files.readAllBytes(priv.toPath())));
	}

	@Test
	public void unknownAlgorithmLeavesKeysAlone() throws Exception {
		run("GenKeyPair.properties");
		byte[] oldPub = Files.readAllBytes(pub.toPath());
		byte[] oldPriv = Files.readAllBytes(priv.toPath());
		run("UnknownAlgo.properties");

		assertArrayEquals(oldPub, Files.readAllBytes(pub.toPath()));
		assertArrayEquals(oldPriv, Files.readAllBytes(priv.toPath()));
		// An empty archive shows that no rotation began before the configuration failed.
		assertEquals(0, archive.list().length);
	}

	@Test
	public void keepsOlderKeyWhenItCannotBeArchived() throws Exception {
		run("GenKeyPair.properties");
		byte[] oldPub = Files.readAllBytes(pub.toPath());
		byte[] oldPriv = Files.readAllBytes(priv.toPath());
		// delete succeeds here because the first run archived nothing, so the directory is empty.
		archive.delete();
		run("GenKeyPair.properties");
		assertArrayEquals(oldPub, Files.readAllBytes(pub.toPath()));
		assertArrayEquals(oldPriv, Files.readAllBytes(priv.toPath()));

		// The public key archives into ./keys, so only the private key's archive is missing.
		run("KeysArchive.properties");
		// Only the public key rotated, because only its archive target exists.
		assertFalse(Arrays.equals(oldPub, Files.readAllBytes(pub.toPath())));
		assertArrayEquals(oldPriv, Files.readAllBytes(priv.toPath()));
	}

	@Test
	public void stripsCrAndLfFromProperties() throws Exception {
		// CRLF.properties must still yield a valid pair.
		run("CRLF.properties");
		assertPair();
	}
}
