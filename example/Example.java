import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import com.vellanix.plugin.Hashing;
import com.vellanix.plugin.iPayTransactionPipe;
import com.vellanix.plugin.bob.ParseResouce;

/**
 * A merchant's use of the library: reads the terminal data of an alias, hashes the request's
 * fields and starts a hosted payment.
 *
 * Usage: Example resourceFolder alias iPayHostUrl
 */
public class Example {

	public static void main(String[] args) {
		// The test with no keystore.bin in the folder shows this gives null rather than throwing.
		Key key = ParseResouce.loadKeyStore(args[0]);
		// Failures come back as a message string such as "IOException in createCGZFile...", not as
		// an exception.
		System.out.println(new ParseResouce().getCGNData(args[0], args[1], key));

		Map<String, String> fields = new HashMap<String, String>();
		fields.put("amt", "10.00");
		fields.put("trackid", "1001");
		// Only non-empty fields are hashed, sorted by name, so this hashes
		// "amt=10.00&trackid=1001".
		String hash = new Hashing().hashAllFields(fields);
		String request = "amt=10.00&trackid=1001&hash=" + hash;
		System.out.println(new iPayTransactionPipe().performHostedTransaction(request, args[2]));
	}
}
