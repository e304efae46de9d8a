/*
 * Walks one session through a missing driver class, a bad database URL, a good login and a class
 * that is not a driver, plus a second session with a wrong password. It checks that each failure
 * answers its error page and that a good login afterwards still reads the seeded rows.
 */
package com.elritia.ireport.servlet;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/** ReportServlet's error pages: each request connects with its own session's credentials, through a JDBC driver only. */
public class ReportServletErrorTest {

	@ClassRule
	public static final WebApp app = new WebApp("webapp-errors");

	@Test
	public void connectionErrorsAnswerTheirPageAndKeepNoConnection() throws Exception {
		WebApp.Client client = app.login("org.nodb.Driver", WebApp.H2_URL);
		String page = client.text(WebApp.ITEMS);
		assertTrue(page, page.contains("An error occured during driver lookup"));

		client.login(WebApp.H2_DRIVER, "jdbc:nodb:items");
		page = client.text(WebApp.ITEMS);
		assertTrue(page, page.contains("An error occured while establishing DB connection"));

		client.login(WebApp.H2_DRIVER, WebApp.H2_URL);
		page = client.text(WebApp.ITEMS);
		assertTrue(page, page.contains("hammer 7"));

		// A separate session with the wrong password must fail on its own, even though the first
		// session has just connected.
		page = app.login(WebApp.H2_DRIVER, WebApp.H2_URL, "wrong").text(WebApp.ITEMS);
		assertTrue(page, page.contains("An error occured while establishing DB connection"));

		// The class loads but is not a JDBC driver, so the page must name driver lookup rather
		// than connecting.
		client.login("java.lang.String", WebApp.H2_URL);
		page = client.text(WebApp.ITEMS);
		assertTrue(page, page.contains("An error occured during driver lookup"));
	}
}
