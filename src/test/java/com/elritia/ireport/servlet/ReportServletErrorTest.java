package com.elritia.ireport.servlet;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs on its own web app: ReportServlet keeps its first good connection. */
public class ReportServletErrorTest {

	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp("webapp-errors");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.tomcat.stop();
	}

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
	}
}
