package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Stand-in for the bank that issues a merchant's keystore.bin and resource.cgn; it is not the
 * bank's tool. It writes a JCEKS keystore holding a new DESede key under "pgkey", and
 * resource.cgn: a zip of one entry "alias.xml" per alias, each entry and then the whole zip
 * encrypted with that key. PKCS5Padding gives the same bytes as PKCS7 on DESede's 8-byte blocks.
 *
 * Usage: ResourceIssuer folder alias xml [alias xml ...]
 */
public class ResourceIssuer {

	private static final char[] PASSWORD = "<KEYSTORE_PASSWORD>".toCharArray();

	public static void issue(String folder, String... aliasesAndXml) throws Exception {
		SecretKey key = KeyGenerator.getInstance("DESede").generateKey();
		KeyStore ks = KeyStore.getInstance("JCEKS");
		ks.load(null, PASSWORD);
		ks.setKeyEntry("pgkey", key, PASSWORD, null);
		new File(folder).mkdirs();
		OutputStream ksOut = new FileOutputStream(new File(folder, "keystore.bin"));
		ks.store(ksOut, PASSWORD);
		ksOut.close();

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		for (int i = 0; i + 1 < aliasesAndXml.length; i += 2) {
			zos.putNextEntry(new ZipEntry(aliasesAndXml[i] + ".xml"));
			zos.write(encrypt(aliasesAndXml[i + 1].getBytes("UTF-8"), key));
			zos.closeEntry();
		}
		zos.close();
		OutputStream cgnOut = new FileOutputStream(new File(folder, "resource.cgn"));
		cgnOut.write(encrypt(zip.toByteArray(), key));
		cgnOut.close();
	}

	private static byte[] encrypt(byte[] data, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public static void main(String[] args) throws Exception {
		String[] aliasesAndXml = new String[args.length - 1];
		System.arraycopy(args, 1, aliasesAndXml, 0, aliasesAndXml.length);
		issue(args[0], aliasesAndXml);
		System.out.println("wrote " + args[0] + File.separator + "keystore.bin and resource.cgn");
	}
}
