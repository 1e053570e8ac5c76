package com.vellanix.plugin.bob;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the transaction parameters read from the terminal resource; ParseResouce keeps each
 * alias's still-encrypted entry here under the alias name.
 */
public class iPayPipe {

	/**
	 * One static map shared by every caller; HashMap has no locking.
	 */
	public static Map<String, Object> trxnParameters = new HashMap<String, Object>();
}
