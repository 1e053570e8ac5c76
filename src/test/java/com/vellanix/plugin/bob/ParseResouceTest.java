/*
 * Each test gets an empty temporary folder. ResourceIssuer writes keystore.bin and resource.cgn
 * into it, loadKeyStore reads the key, and getCGNData returns one alias's decrypted xml.
 * getCGNData reports failures as a message string naming the exception and createCGZFile rather
 * than throwing, so the tests match message prefixes.
 */
package com.vellanix.plugin.bob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Key;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ResourceIssuer;

public class ParseResouceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void getCGNDataReadsEachAliasTerminalData() throws Exception {
		String folder = tmp.getRoot().getPath();
		ResourceIssuer.issue(folder, "term1", "<terminal><id>1</id></terminal>",
				"term2", "<terminal><id>2</id></terminal>");

		Key key = ParseResouce.loadKeyStore(folder);
		assertNotNull(key);
		ParseResouce parser = new ParseResouce();
		assertEquals("<terminal><id>1</id></terminal>", parser.getCGNData(folder, "term1", key));
		assertEquals("<terminal><id>2</id></terminal>", parser.getCGNData(folder, "term2", key));

		// trxnParameters is static, so its entries outlive the call; the alias's entry is kept
		// still encrypted and decrypts with the same key.
		byte[] kept = (byte[]) iPayPipe.trxnParameters.get("term2");
		assertArrayEquals("<terminal><id>2</id></terminal>".getBytes(), parser.decrypt(kept, key));
		assertFalse(new File(folder, "resource.cgz").exists());
	}

	@Test(timeout = 10000)
	public void emptyResourceGivesErrorMessage() throws Exception {
		String folder = tmp.getRoot().getPath();
		ResourceIssuer.issue(folder, "term1", "<terminal><id>1</id></terminal>");
		// Truncates resource.cgn to zero bytes after issuing, so the keystore stays valid but
		// there is no ciphertext to decrypt.
		new FileOutputStream(new File(folder, "resource.cgn")).close();
		String result = new ParseResouce().getCGNData(folder, "term1", ParseResouce.loadKeyStore(folder));
		assertTrue(result, result.startsWith("IllegalBlockSizeException in createCGZFile"));
	}

	@Test
	public void missingKeystoreGivesNullKey() {
		assertNull(ParseResouce.loadKeyStore(tmp.getRoot().getPath()));
	}

	@Test
	public void missingResourceGivesIOExceptionMessage() {
		// With no files at all, the missing resource comes back as an IOException message even
		// though the key is null.
		String result = new ParseResouce().getCGNData(tmp.getRoot().getPath(), "term1", null);
		assertTrue(result, result.startsWith("IOException in createCGZFile"));
	}
}
