package com.vellanix.plugin;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Utility class that sends the incoming request from the Merchant 
 * to the iPay host according to the integration type,
 * and returns the response from the iPay host to the Merchant.
 */

public class iPayTransactionPipe {

	/**
	 * Sends a hosted checkout request to the iPay Host and returns its response.
	 *
	 * @param		transactionRequest the request message
	 *
	 * @param		ipayTransactionUrl the base url of the iPay Host
	 *
	 * @return		the response from the iPay Host, or null if there is none or it contains no ':'
	 *
	 */

	public synchronized String performHostedTransaction(String transactionRequest,String ipayTransactionUrl) {
		// The leading '&' means even an empty request gives a one-byte body, so the empty-request
		// check in sendMessage never rejects it.
		ipayTransactionUrl=ipayTransactionUrl+"/Payment.htm?param=paymentInit";
		transactionRequest="&"+transactionRequest;
		String response="";
		String transactionType="host";
		response=sendMessage(transactionRequest,ipayTransactionUrl,transactionType);
		System.out.println("Merchant Response"+response);
			if (response!=null){
				
				// A response without ':' is treated as no response, so the caller gets null.
				int i = response.indexOf(":");
				if(i == -1){
					return null;
				}else
					{
					return response;
					}
			}
			else return null;

		
	}

	/**
	 * Sends a transaction portal request to the iPay Host and returns its response.
	 *
	 * @param		transactionRequest the request message
	 *
	 * @param		ipayTransactionUrl the base url of the iPay Host
	 *
	 * @return		the response from the iPay Host
	 *
	 */
	public synchronized String performTranPortalTransaction(String transactionRequest,String ipayTransactionUrl) {
		ipayTransactionUrl=ipayTransactionUrl+"/tranPipe.htm?param=tranInit";
		String response="";
		String transactionType="tran";
		System.out.println("Merchant Request:::"+transactionRequest);
		response=sendMessage(transactionRequest,ipayTransactionUrl,transactionType);
		System.out.println("Merchant Response"+response);
		return response;
	}

	/**
	 * Sends a VbyV request to the iPay Host and returns its response.
	 *
	 * @param		transactionRequest the request message
	 *
	 * @param		ipayTransactionUrl the base url of the iPay Host
	 *
	 * @return		the response from the iPay Host
	 *
	 */

	public synchronized String performTranPortalVbyVTransaction(String transactionRequest,String ipayTransactionUrl) {
		ipayTransactionUrl=ipayTransactionUrl+"/VPAS.htm?actionVPAS=VbvVEReqProcess";
		String response="";
		String transactionType="tran";
		response=sendMessage(transactionRequest,ipayTransactionUrl,transactionType);
		System.out.println("Merchant Response"+response);
		return response;
	}	
	
	/**
	 * Sends a VbyV IVR request to the iPay Host and returns its response.
	 *
	 * @param		transactionRequest the request message
	 *
	 * @param		ipayTransactionUrl the base url of the iPay Host
	 *
	 * @return		the response from the iPay Host
	 *
	 */

	public synchronized String performTranPortalIVRVbyVTransaction(String transactionRequest,String ipayTransactionUrl) {
		ipayTransactionUrl=ipayTransactionUrl+"/VPAS.htm?actionVPAS=VbvVEReqProcessIVR";
		String response="";
		String transactionType="tran";
		response=sendMessage(transactionRequest,ipayTransactionUrl,transactionType);
		System.out.println("Merchant Response"+response);
		return response;
	}	
	
	/**
	 * Sends a VbyV PAReq IVR request to the iPay Host and returns its response.
	 *
	 * @param		transactionRequest the request message
	 *
	 * @param		ipayTransactionUrl the base url of the iPay Host
	 *
	 * @return		the response from the iPay Host
	 *
	 */

	public synchronized String performTranPortalVbyVPAReqTransactionIVR(String transactionRequest,String ipayTransactionUrl) {
		ipayTransactionUrl=ipayTransactionUrl+"/VPAS.htm?actionVPAS=VbvPAReqProcessforIVR";
		String response="";
		String transactionType="tran";
		response=sendMessage(transactionRequest,ipayTransactionUrl,transactionType);
		System.out.println("Merchant Response"+response);
		return response;
	}	
	

	/**
	 * Sends a VbyV PARes request to the iPay Host and returns its response.
	 *
	 * @param		transactionRequest the request message
	 *
	 * @param		ipayTransactionUrl the base url of the iPay Host
	 *
	 * @return		the response from the iPay Host
	 *
	 */

	public synchronized String performTranPortalVbyVEnrolledTransaction(String transactionRequest,String ipayTransactionUrl) {
		ipayTransactionUrl=ipayTransactionUrl+"/VPAS.htm?actionVPAS=VbvPAResProcess";
		String response="";
		String transactionType="tran";
		response=sendMessage(transactionRequest,ipayTransactionUrl,transactionType);
		System.out.println("Merchant Response"+response);
		return response;
	}	
	
	/**
	 * Core method for communicating with the iPay Host. 
	 *
	 * @param		request the request message
	 *
	 * @param		url the full url of the iPay Host
	 *
	 * @param		appType "host" for a form-encoded request answered with one line,
	 * "tran" for an xml request answered with the whole body
	 *
	 * @return		the response from the iPay Host, or null on error or empty url or request
	 *
	 */

 synchronized static String sendMessage(String request, String url,String appType) {
		// Being static synchronized, this locks the class. All sends from every instance run one
		// at a time, including those from performMerchAggrTransaction, which is not synchronized
		// itself.
		URLConnection urlconnection = null; 
		String response = ""; //Response from iPay Host
		
		// This check sits outside the try, so a null url throws NullPointerException to the caller
		// instead of returning null. The property is JVM-wide and stays set for later URL handling
		// in the process.
		if (url.indexOf("https") != -1){
			System.setProperty("java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol");
		
		}
		try {
			// An empty url returns null before any connection is opened.
			if (url.length() > 0)
			{
				System.out.println("url : " + url);
			}
			else
				return null;

			URL hostUrl = new URL(url);
			urlconnection = hostUrl.openConnection();
			urlconnection.setDoInput(true);
			urlconnection.setDoOutput(true);
			urlconnection.setUseCaches(false);
			
			// If appType is neither "host" nor "tran", no Content-Type is set. Neither read branch
			// then runs, so the empty string is returned.
			if(appType.equals("host"))
				urlconnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				if (appType.equals("tran"))
					urlconnection.setRequestProperty("Content-Type","application/xml");
			// This check comes before the output stream is requested, so nothing is sent for an
			// empty request. A null request throws here and ends in null.
			if (request.length() <= 0)
				return null;
				DataOutputStream dataoutputstream = new DataOutputStream(
					urlconnection.getOutputStream());
				
				
				// writeBytes keeps only the low byte of each char, so the request must be
				// single-byte text.
				dataoutputstream.writeBytes(request);
				dataoutputstream.flush();
				dataoutputstream.close();
				BufferedReader bufferedreader = new BufferedReader(
					new InputStreamReader(urlconnection.getInputStream()));
				if(appType.equals("host"))
			{
				// Only the first line is kept, and an empty body gives null.
				response= bufferedreader.readLine();
				
			}else if (appType.equals("tran")){
				
				StringBuffer buf=new StringBuffer();
				String str;
				// Lines are joined without their line breaks, so a multi-line XML body comes back
				// as one line.
				while((str=bufferedreader.readLine())!=null)
            buf.append(str);
				response=buf.toString();

			}
				bufferedreader.close();
			
				
		return response;
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
		
	}
 
 public synchronized String performTranPortalPreAuthTransaction(String transactionRequest,String ipayTransactionUrl) {
		ipayTransactionUrl=ipayTransactionUrl+"/PreAuthtranPipe.htm?actionPreauth=preAuthInit";
		String response="";
		String transactionType="tran";
		response=sendMessage(transactionRequest,ipayTransactionUrl,transactionType);
		return response;
		
	}
 
 /**
  * Unlike performHostedTransaction, the request is sent without a leading '&', and the raw first
  * line is returned with no ':' check.
  */
 public String performMerchAggrTransaction(String transactionRequest,String ipayTransactionUrl) {
		ipayTransactionUrl=ipayTransactionUrl+"/MerchaggrPayment.htm?param=paymentInit";
		String response="";
		String transactionType="host";
		response=sendMessage(transactionRequest,ipayTransactionUrl,transactionType);
		return response;
	}
}
