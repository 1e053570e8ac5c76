/*
 * Recovers an XML resource that is encrypted twice. A JCEKS keystore supplies a DESede key. That
 * key decrypts resource.cgn into the zip file resource.cgz, and the named alias.xml entry read
 * from that zip is decrypted again with the same key. loadKeyStore must run first, since
 * getCGNData takes the key it returns and passes it to both decrypt calls. The steps hand data to
 * each other through resource.cgz in the resource directory, and failures are logged and turned
 * into null or message strings rather than thrown.
 */
package com.vellanix.plugin.bob;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ParseResouce {

	// decrypt asks for DESede/ECB/PKCS7Padding, which only BouncyCastle serves
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Progress and every caught exception are written at info level to this named logger.
	 */
	static final Logger logger = Logger.getLogger("PluginLogs");
	/**
	 * Platform path separator, used to join a directory path with the fixed names keystore.bin,
	 * resource.cgn and resource.cgz.
	 */
	private static final String SEPERATOR = File.separator;

	/**
	 * Returns the key under alias pgkey from keystorePath/keystore.bin. A null result covers a
	 * missing file, a missing alias, an empty keystore and every checked exception caught here,
	 * each of which is only printed and logged, so callers should check for null before handing
	 * the key to getCGNData.
	 */
	public static Key loadKeyStore(String keystorePath) {
		logger.info("inside loadKeyStore");
		String keystorelocation = keystorePath + SEPERATOR + "keystore.bin";
		Key key = null;
		try {
			key = ParseResouce.loadKeys(keystorelocation);
		} catch (KeyStoreException e) {
			e.printStackTrace();
			logger.info("KeyStoreException occured in loadKeyStore : "
					+ e.fillInStackTrace());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			logger.info("NoSuchAlgorithmException occured in loadKeyStore : "
					+ e.fillInStackTrace());
		} catch (CertificateException e) {
			e.printStackTrace();
			logger.info("CertificateException occured in loadKeyStore : "
					+ e.fillInStackTrace());
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			logger.info("UnrecoverableKeyException occured in loadKeyStore : "
					+ e.fillInStackTrace());
		} catch (IOException e) {
			e.printStackTrace();
			logger.info("IOException occured in loadKeyStore : "
					+ e.fillInStackTrace());
		}
		return key;
	}

	/**
	 * A missing file returns null without creating one. The same password array opens the store
	 * and unlocks the entry, and getKey yields null when no pgkey entry exists.
	 */
	private static Key loadKeys(String keystorelocation)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, UnrecoverableKeyException {
		logger.info("inside loadKeys");
		File file = new File(keystorelocation);
		Key key = null;
		if (!file.exists()) {
			return null;
		}
		KeyStore ks = KeyStore.getInstance("JCEKS");
		char[] pass = getCharArray("<KEYSTORE_PASSWORD>");
		InputStream is = new FileInputStream(file);
		try {
			ks.load(is, pass);
			key = ks.getKey("pgkey", pass);
		} catch (EOFException ex) {
			// An empty or truncated keystore file: fall back to an empty keystore
			ex.printStackTrace();
			logger.info("Exception in loadKeys = " + ex.fillInStackTrace());
			ks.load(null, pass);
		} finally {
			// Closing in finally releases the file even when load or getKey throws; that exception
			// then propagates to loadKeyStore.
			is.close();
		}

		return key;
	}

	/**
	 * Maps null or empty text to a null array, so KeyStore receives no password at all rather than
	 * a zero-length one.
	 */
	private static char[] getCharArray(String value) {
		return (value != null && !value.equalsIgnoreCase("")) ? (value
				.toCharArray()) : null;
	}

	/**
	 * Returns the decrypted XML as a string, or on failure a message naming the exception, the
	 * stage (createCGZFile for the outer decryption, getCGNData2 for the inner one) and a stack
	 * frame. The return type alone therefore does not tell success from failure; only the text
	 * does.
	 */
	public String getCGNData(String resourcePath, String aliasName, Key key) {

		try {
			// Must finish before the zip is read, because it rewrites resource.cgz from
			// resource.cgn; a missing resource.cgn surfaces as the IOException message.
			createCGZFileFromCGN(resourcePath, key);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			logger.info("InvalidKeyException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0]);
			return "InvalidKeyException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0];
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			logger.info("NoSuchAlgorithmException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0]);
			return "NoSuchAlgorithmException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0];
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			logger.info("NoSuchPaddingException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0]);
			return "NoSuchPaddingException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0];
		} catch (ShortBufferException e) {
			e.printStackTrace();
			logger.info("ShortBufferException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0]);
			return "ShortBufferException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0];
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			logger.info("IllegalBlockSizeException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0]);
			return "IllegalBlockSizeException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0];
		} catch (BadPaddingException e) {
			e.printStackTrace();
			logger.info("BadPaddingException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0]);
			return "BadPaddingException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0];
		} catch (IOException e) {
			e.printStackTrace();
			logger.info("IOException in createCGZFile : "
					+ e.fillInStackTrace() + " at " + e.getStackTrace()[0]);
			return "IOException in createCGZFile : " + e.fillInStackTrace()
					+ " at " + e.getStackTrace()[0];
		}

		byte[] xmlData = null;
		byte[] decryptedText = null;

		// The entry name is the alias plus .xml, so alias cfg reads entry cfg.xml.
		xmlData = extractZIPAndReadXML(aliasName + ".xml", resourcePath);
		logger.info("xmlData read by extractZIPAndReadXML ");

		// Null arrives only when opening or reading the zip fails; an alias with no entry gives an
		// empty array and goes on to the else branch.
		if (xmlData == null) {
			logger.info("Data from cgz file is null for aliasname " + aliasName);
			return new String(
					"Data from cgz file is null for aliasname "
							+ aliasName);
		} else {

			try {
				// Keep the still-encrypted entry under its alias
				if (xmlData != null && xmlData.length > 0)
					iPayPipe.trxnParameters.put(aliasName, xmlData);

				decryptedText = decrypt(xmlData, key);
				logger.info("decrypted cgn data");
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				logger.info("InvalidKeyException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0]);
				return "InvalidKeyException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0];
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				logger.info("NoSuchAlgorithmException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0]);
				return "NoSuchAlgorithmException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0];
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				logger.info("NoSuchPaddingException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0]);
				return "NoSuchPaddingException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0];
			} catch (ShortBufferException e) {
				e.printStackTrace();
				logger.info("ShortBufferException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0]);
				return "ShortBufferException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0];
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				logger.info("IllegalBlockSizeException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0]);
				return "IllegalBlockSizeException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0];
			} catch (BadPaddingException e) {
				e.printStackTrace();
				logger.info("BadPaddingException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0]);
				return "BadPaddingException in getCGNData2 : "
						+ e.fillInStackTrace() + " at "
						+ e.getStackTrace()[0];
			}
			if (decryptedText != null) {
				// resource.cgz is removed only after both decryptions succeed; every earlier
				// return leaves it on disk until the next call overwrites it.
				deleteFile(resourcePath + SEPERATOR + "resource.cgz");
				logger.info("cgz file data read properly.");
				// Bytes become text using the platform default charset.
				return new String(decryptedText);
			} else {
				logger.info("data from cgz file is null");
				return null;
			}
		}
	}

	/**
	 * Reads all of resource.cgn into memory, decrypts it whole with the given key and writes the
	 * result as resource.cgz. FileOutputStream truncates older content, so a cgz left by an
	 * earlier call is replaced.
	 */
	private void createCGZFileFromCGN(String resourcePath, Key key)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {

		logger.info("in createCGZFileFromCGN");
		File cgzFile = new File(resourcePath + SEPERATOR + "resource.cgz");
		if (!cgzFile.exists()) {
			cgzFile.createNewFile();
			logger.info("new cgz file created");
		}
		File cgnFile = new File(resourcePath + SEPERATOR + "resource.cgn");
		BufferedInputStream data = new BufferedInputStream(new FileInputStream(
				cgnFile));
		ByteArrayOutputStream cgnFileBytes = new ByteArrayOutputStream();
		// copyInputStream closes both streams, so data needs no separate close once the copy
		// completes.
		copyInputStream(data, cgnFileBytes);
		byte[] cgnFileData = cgnFileBytes.toByteArray();

		byte[] decryptedCgnFileData = null;
		logger.info("decrypting cgn file data");
		decryptedCgnFileData = decrypt(cgnFileData, key);
		logger.info("decryptedCgnFileData ");
		OutputStream os = new FileOutputStream(cgzFile);
		logger.info("writing to cgz ");
		os.write(decryptedCgnFileData);
		os.flush();
		logger.info("written");
		os.close();

	}

	/**
	 * Returns the bytes of the named entry in resource.cgz, an empty array when the entry is
	 * absent, or null when the zip cannot be opened or read.
	 */
	private byte[] extractZIPAndReadXML(String entryName, String resourcePath) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			logger.info("Reading cgz file=" + resourcePath + SEPERATOR
					+ "resource.cgz");

			ZipFile zipFile = new ZipFile(resourcePath + SEPERATOR
					+ "resource.cgz");
			try {
				ZipEntry entry = zipFile.getEntry(entryName);

				if (entry != null) {
					InputStream is = zipFile.getInputStream(entry);
					copyInputStream(is, os);
				}
			} finally {
				zipFile.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			logger.info("Exception occured in extractZIPAndReadXML : "
					+ ioe.fillInStackTrace() + " at "
					+ ioe.getStackTrace()[0]);
			return null;
		}
		if (os != null)
			return os.toByteArray();
		else
			return null;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 at end of stream, then closes both streams,
	 * so callers must not reuse either one. Closing a ByteArrayOutputStream has no effect, which
	 * is why callers can still call toByteArray on it afterwards.
	 */
	public static final void copyInputStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}

		in.close();
		out.close();
	}

	/**
	 * Decrypts the whole array in one pass with DESede in ECB mode and strips PKCS7 padding.
	 * getOutputSize gives an upper bound for the buffer, and update and doFinal each return how
	 * many bytes they wrote; their sum is the true length, so the copy trims the slack. Example:
	 * 24 bytes of ciphertext, three 8-byte blocks, get a 24-byte buffer; if the last block ends in
	 * five padding bytes, ptLength is 19 and plainText holds 19 bytes.
	 */
	public byte[] decrypt(byte[] cipherText, Key key)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		logger.info("inside ParseResouce.decrypt()");
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		int plainTextLength = cipher.getOutputSize(cipherText.length);
		byte[] tmpPlainText = new byte[plainTextLength];
		// Using the Cipher instance created above, the input is decrypted
		int ptLength = cipher.update(cipherText, 0, cipherText.length,
				tmpPlainText, 0);
		// doFinal writes at the offset where update stopped, so the block the cipher held back
		// lands directly after the earlier output.
		ptLength += cipher.doFinal(tmpPlainText, ptLength);

		byte[] plainText = new byte[ptLength];
		System.arraycopy(tmpPlainText, 0, plainText, 0, ptLength);

		return plainText;
	}

	private void deleteFile(String filePath) {
		File file = new File(filePath);
		// delete returns false rather than throwing when the file is absent or cannot be removed,
		// and that result is not checked here.
		file.delete();
	}

}
