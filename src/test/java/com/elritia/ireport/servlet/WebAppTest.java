/*
 * Tests against a deployed copy: a report request filters the seeded rows and writes rtf, xls and
 * pdf files, and the PDF, RTF and XLS link pages point at those files. Expiring one session
 * deletes only that session's files, report images are served, and a report name outside reports
 * is refused.
 */
package com.elritia.ireport.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.ClassRule;
import org.junit.Test;

public class WebAppTest {

	@ClassRule
	public static final WebApp app = new WebApp("webapp-test");

	/**
	 * The reports directory is shared by all tests, so they compare counts of items<digits>.<ext>
	 * files before and after a request rather than absolute numbers.
	 */
	private static int count(String extension) {
		return app.reports.list((dir, name) -> name.matches("items\\d+\\." + extension)).length;
	}

	/**
	 * Fails with both the pattern and the text when nothing matches; otherwise returns the first
	 * capture group of the first match.
	 */
	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void reportSelectsRowsByTypedParametersAndWritesItsFiles() throws Exception {
		WebApp.Client client = app.login(WebApp.H2_DRIVER, WebApp.H2_URL);
		int rtf = count("rtf"), xls = count("xls"), pdf = count("pdf");

		String html = client.text(WebApp.ITEMS);
		assertTrue(html, html.contains("hammer 7") && html.contains("saw 12"));
		for (String excluded : new String[] { "nail", "drill", "chisel", "apple" })
			assertFalse(excluded, html.contains(excluded));
		// One default request adds exactly one file of each type.
		assertEquals(rtf + 1, count("rtf"));
		assertEquals(xls + 1, count("xls"));
		assertEquals(pdf + 1, count("pdf"));

		// generatePDF=false still writes an rtf but no pdf, while leaving the parameter out or
		// setting it to true writes a pdf.
		client.text(WebApp.ITEMS + "&generatePDF=false");
		assertEquals(rtf + 2, count("rtf"));
		assertEquals(pdf + 1, count("pdf"));
		client.text(WebApp.ITEMS);
		assertEquals(pdf + 2, count("pdf"));
		client.text(WebApp.ITEMS + "&generatePDF=true");
		assertEquals(pdf + 3, count("pdf"));
	}

	/** Opens the link page of a servlet and answers the file that it links */
	private static File linkedFile(WebApp.Client client, String servlet, String extension, byte[] magic)
			throws Exception {
		String page = client.text(servlet + "?report=items.jasper");
		assertEquals(200, client.get(find("<img src='([^']+)'", page)).statusCode());
		String link = find("<a href='([^']+)'", page);
		// The link must be absolute under base plus reports/; the group yields only the file name,
		// for example items123.pdf.
		String name = find("^" + Pattern.quote(app.base) + "reports/(items\\d+\\." + extension + ")$", link);

		byte[] body = client.get(link).body();
		// Only the first magic.length bytes are compared with the given signature.
		assertArrayEquals(link, magic, Arrays.copyOf(body, magic.length));
		return new File(app.reports, name);
	}

	private static List<File> linkedFiles(WebApp.Client client) throws Exception {
		List<File> files = new ArrayList<File>();
		files.add(linkedFile(client, "PDFServlet", "pdf", "%PDF".getBytes()));
		files.add(linkedFile(client, "RTFServlet", "rtf", "{\\rtf".getBytes()));
		files.add(linkedFile(client, "XLSServlet", "xls", new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 }));
		return files;
	}

	@Test
	public void linkPagesLinkTheFilesThatTheReportWrote() throws Exception {
		WebApp.Client client = app.login(WebApp.H2_DRIVER, WebApp.H2_URL);
		client.text(WebApp.ITEMS);
		for (File file : linkedFiles(client))
			assertTrue(file.getPath(), file.isFile());
	}

	@Test
	public void sessionEndDeletesTheFilesThatTheLinkPagesHandedOut() throws Exception {
		WebApp.Client client = app.login(WebApp.H2_DRIVER, WebApp.H2_URL);
		client.text(WebApp.ITEMS);
		List<File> files = linkedFiles(client);
		// The second session's files must survive the first session's end.
		WebApp.Client other = app.login(WebApp.H2_DRIVER, WebApp.H2_URL);
		other.text(WebApp.ITEMS);
		List<File> others = linkedFiles(other);

		// Expiring through Tomcat's manager ends the session at once instead of waiting for its
		// timeout.
		app.context.getManager().findSession(client.sessionId()).expire();
		for (File file : files)
			assertFalse(file.getPath(), file.exists());
		for (File file : others)
			assertTrue(file.getPath(), file.exists());
	}

	@Test
	public void reportImagesAreServedAtReportImage() throws Exception {
		WebApp.Client client = app.login(WebApp.H2_DRIVER, WebApp.H2_URL);
		String image = find("src=\"(reportImage\\?image=[^\"]+)\"", client.text(WebApp.ITEMS));

		HttpResponse<byte[]> response = client.get(image);
		assertEquals(200, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("image/"));
		assertTrue(ImageIO.read(new ByteArrayInputStream(response.body())).getWidth() > 0);
	}

	@Test
	public void reportNameOutsideReportsIsRefused() throws Exception {
		WebApp.Client client = app.login(WebApp.H2_DRIVER, WebApp.H2_URL);
		// The ../ would reach WEB-INF/web.xml, so the request must be answered with status 400.
		assertEquals(400, client.get("ReportServlet?jasperReport92549371=../WEB-INF/web.xml").statusCode());
	}
}
