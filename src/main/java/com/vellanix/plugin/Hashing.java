/*
 * Computes lowercase hex SHA-256 digests of strings, and builds a canonical string from a field
 * map to digest. The static block registers the BouncyCastle provider once, when the class loads.
 * hashAllFields sorts the names, drops null or empty values and passes the joined pairs to
 * hashMethod. Errors are caught and printed, then reported as "fail" or null instead of being
 * thrown.
 */
package com.vellanix.plugin;

import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Hashing {
	
	static{
		System.out.println("bouncy");
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public String hashMethod(String req){
		try{
		String hexString = null;
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		
		// getBytes uses the platform default charset, so non-ASCII input can hash differently on
		// other platforms.
		messageDigest.update(req.getBytes());
		byte[] dataArray = messageDigest.digest();
		StringBuffer s = new StringBuffer(dataArray.length * 2);
		
		for(byte n : dataArray){
			int number = n;
			if (number < 0){
				// A signed byte of -1 becomes 255, so it prints as "ff" rather than "-1".
				number += 256;
			}
			// Values below 16 get a leading zero, so 10 gives "0a" and the 32-byte digest is
			// always 64 characters.
			hexString = ((Integer.toString(number, 16).length()) == 1) ? "0" + Integer.toString(number, 16): Integer.toString(number, 16);
			
			s.append(hexString);
		}
				return s.toString();
		}catch(Exception e){
			e.printStackTrace();
			return "fail";
		}
		
	}
	
	/**
	 * Joins the non-empty fields as name=value pairs, sorted by name, and hashes the result.
	 */
	public String hashAllFields(Map<String,String> fields) {

    String hashedFields = null;
    String fieldName = null;
    String fieldValue = null;
    String hashValue = null;
    StringBuffer buf = new StringBuffer();
    List fieldNames = null;
   
    try{
        
    fieldNames = new ArrayList<Object>(fields.keySet());
      // Sorting makes the result independent of the map's iteration order.
      Collections.sort(fieldNames);
     Iterator itr = fieldNames.iterator();
    

        while (itr.hasNext()) {
            fieldName = (String) itr.next();
            fieldValue = fields.get(fieldName);
            
            if ((fieldValue != null) && (fieldValue.length() > 0)) {
                // For {b=2, a=1, c=""}, '&' goes only between kept pairs, giving "a=1&b=2".
                if (buf.length() > 0) {
                	buf.append('&');
                }
                buf.append(fieldName + "=" + fieldValue);
            }
        }
       
        hashedFields = buf.toString();
        System.out.println("hash Fields->"+hashedFields);
        hashValue=hashMethod(hashedFields);
        return hashValue;
    }catch(Exception e){
    	e.printStackTrace();
    	return null;
    }
}
    public static void main(String[] args) {
    	String req = "password";
    	Hashing hash = new Hashing();
    	System.out.println(hash.hashMethod(req));
    }
}
