/*
 * Runs each transaction method of iPayTransactionPipe against one IPayHost stub shared by the
 * whole class on a free local port. Each test checks the body the host received and how its answer
 * becomes the result.
 */
package com.vellanix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.IPayHost;

public class iPayTransactionPipeTest {

	private static HttpServer host;
	private static String url;
	private final iPayTransactionPipe pipe = new iPayTransactionPipe();

	@BeforeClass
	public static void startHost() throws Exception {
		host = IPayHost.start(0);
		url = "http://127.0.0.1:" + host.getAddress().getPort();
	}

	@AfterClass
	public static void stopHost() {
		host.stop(0);
	}

	@Before
	public void forgetLastRequest() {
		// lastRequest is static and outlives each test, so clearing it lets a test tell that no
		// request reached the host.
		IPayHost.lastRequest = null;
	}

	/**
	 * The host answers xml on several lines, but the expected text has no line breaks, so the pipe
	 * must join the lines with nothing between them.
	 */
	private static String xmlAnswer(String action, String request) {
		return "<result><action>" + action + "</action>" + request + "</result>";
	}

	@Test
	public void hostedTransactionGivesPaymentLine() {
		String response = pipe.performHostedTransaction("amt=10.00&trackid=1001", url);
		// The payment counter is shared by all requests to the host, so the number is matched by
		// pattern. The body shows the pipe puts '&' before the request.
		assertTrue(response, response.matches("\\d+:" + url + "/PaymentPage\\.htm\\?PaymentID=\\d+"));
		assertEquals("&amt=10.00&trackid=1001", IPayHost.lastRequest);
	}

	@Test
	public void hostedAnswerWithoutColonGivesNull() {
		// A body of just '&' has no '=', so the host answers with a line holding no ':' and the
		// result is null.
		assertNull(pipe.performHostedTransaction("", url));
		assertEquals("&", IPayHost.lastRequest);
	}

	@Test
	public void tranPortalTransactionJoinsAnswerLines() {
		String request = "<request><amt>10.00</amt></request>";
		assertEquals(xmlAnswer("tranInit", request), pipe.performTranPortalTransaction(request, url));
	}

	@Test
	public void emptyTranPortalRequestIsNotSent() {
		assertNull(pipe.performTranPortalTransaction("", url));
		assertNull(IPayHost.lastRequest);
	}

	@Test
	public void vbyvAndPreAuthTransactionsReachTheirActions() {
		String request = "<request><amt>10.00</amt></request>";
		assertEquals(xmlAnswer("VbvVEReqProcess", request), pipe.performTranPortalVbyVTransaction(request, url));
		assertEquals(xmlAnswer("VbvVEReqProcessIVR", request), pipe.performTranPortalIVRVbyVTransaction(request, url));
		assertEquals(xmlAnswer("VbvPAReqProcessforIVR", request), pipe.performTranPortalVbyVPAReqTransactionIVR(request, url));
		assertEquals(xmlAnswer("VbvPAResProcess", request), pipe.performTranPortalVbyVEnrolledTransaction(request, url));
		assertEquals(xmlAnswer("preAuthInit", request), pipe.performTranPortalPreAuthTransaction(request, url));
	}

	@Test
	public void merchAggrTransactionSendsRequestAsItIsAndReturnsFirstLine() {
		// Unlike the hosted call, the body goes out without a leading '&', and the host's error
		// line comes back whole.
		assertEquals("!ERROR!-no fields in request", pipe.performMerchAggrTransaction("amt", url));
		assertEquals("amt", IPayHost.lastRequest);
	}
}
