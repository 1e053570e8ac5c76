/*
 * Checks Hashing through its public methods only. hashMethod must give the lowercase hex SHA-256
 * digest, and main must print the digest of "password". hashAllFields must drop null and empty
 * values, sort the rest by name, join them as name=value pairs with '&' and hash that string. A
 * null map must give null.
 */
package com.vellanix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HashingTest {

	// SHA-256 of "password": its 0x04 and 0x0d bytes need the leading zero
	private static final String PASSWORD_DIGEST = "5e8d4429dcf0d91fefd5339ec971b1781d339b12122d5eebe1fdfa6b2e1a61e7";

	@Test
	public void hashMethodGivesLowerCaseHexSha256() {
		assertEquals(PASSWORD_DIGEST, new Hashing().hashMethod("password"));
	}

	@Test
	public void mainPrintsDigestOfPassword() {
		// System.out is swapped for a buffer so that main's output can be read, and finally
		// restores it even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Hashing.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains(PASSWORD_DIGEST));
	}

	@Test
	public void hashAllFieldsHashesNonEmptyFieldsSortedByName() {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("trackid", "1001");
		fields.put("currency", "");
		fields.put("amt", "10.00");
		fields.put("id", null);
		fields.put("udf1", "x");
		fields.put("version", "");
		Hashing hashing = new Hashing();
		// The expected string holds amt, trackid and udf1 in name order, though the LinkedHashMap
		// keeps insertion order. The empty currency and version values and the null id are left
		// out.
		assertEquals(hashing.hashMethod("amt=10.00&trackid=1001&udf1=x"), hashing.hashAllFields(fields));
	}

	@Test
	public void hashAllFieldsOfNullMapIsNull() {
		assertNull(new Hashing().hashAllFields(null));
	}
}
