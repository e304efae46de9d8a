/*
 * Before the tests, before() clears target/<name>, copies the webapp there, compiles the report
 * into the copy, seeds an in-memory H2 table and starts Tomcat on a free port, then records the
 * base URL. Each Client keeps its own cookies and so is one HTTP session; it posts credentials to
 * CredentialServlet and then fetches pages relative to base, which exists only once before() has
 * run.
 */
package com.elritia.ireport.servlet;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.rules.ExternalResource;

/**
 * Test helper: deploys a copy of src/main/webapp under target/ in embedded Tomcat, so that
 * web.xml registers everything, with the test report compiled into the copy's reports/.
 * A test class's rule: started before its tests, stopped after them.
 */
class WebApp extends ExternalResource {

	static final String H2_DRIVER = "org.h2.Driver";
	static final String H2_URL = "jdbc:h2:mem:items;DB_CLOSE_DELAY=-1";
	/**
	 * With the seeded rows the tests expect only hammer and saw: nail is below 5, drill is dated
	 * 2021, chisel is inactive and apple is not in tools.
	 */
	static final String ITEMS = "ReportServlet?jasperReport92549371=items.jasper"
			+ "&scategory=tools&iminimum=5&dtuntil=31.12.2020&bactive=true";

	final Tomcat tomcat = new Tomcat();
	final String name;
	Context context;
	File reports;
	String base;

	WebApp(String name) {
		this.name = name;
	}

	@Override
	protected void before() throws Exception {
		Path root = Paths.get("target", name);
		if (Files.exists(root))
			try (Stream<Path> old = Files.walk(root)) {
				// Deepest paths come first in reverse order, so files and subdirectories are
				// deleted before the directories that hold them, since File.delete fails on a
				// non-empty directory.
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		Files.createDirectories(root);
		Path source = Paths.get("src/main/webapp");
		Path webapp = root.resolve("webapp");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields the source root first and each directory before its contents, so
			// every target directory is created before anything is copied into it; the cleanup
			// above keeps Files.copy from failing on existing targets.
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, webapp.resolve(source.relativize(file).toString()));
		}
		reports = webapp.resolve("reports").toFile();
		// The report is compiled into the copy, so the tests count and delete files there and
		// never in src/main/webapp.
		JasperCompileManager.compileReportToFile("src/test/resources/items.jrxml",
				new File(reports, "items.jasper").getPath());

		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// the servlet later finds the table; dropping it first restores the same six rows if
		// another WebApp already seeded it in this JVM.
		try (Connection connection = DriverManager.getConnection(H2_URL, "sa", "");
				Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS items");
			statement.execute("CREATE TABLE items (name VARCHAR(20), category VARCHAR(20),"
					+ " amount INTEGER, created DATE, active BOOLEAN)");
			statement.execute("INSERT INTO items VALUES ('hammer', 'tools', 7, DATE '2020-03-01', TRUE),"
					+ " ('saw', 'tools', 12, DATE '2020-05-01', TRUE), ('nail', 'tools', 2, DATE '2020-01-01', TRUE),"
					+ " ('drill', 'tools', 20, DATE '2021-06-01', TRUE), ('chisel', 'tools', 9, DATE '2020-01-10', FALSE),"
					+ " ('apple', 'food', 10, DATE '2020-01-01', TRUE)");
		}

		tomcat.setBaseDir(root.resolve("tomcat").toString());
		// Port 0 lets the system pick a free port, which is read back below for base.
		tomcat.setPort(0);
		// Creates the default HTTP connector, without which embedded Tomcat accepts no requests.
		tomcat.getConnector();
		// The copy's WEB-INF/web.xml registers the servlets; class-path JAR scanning is switched
		// off next, so the test class path's jars are not scanned.
		context = tomcat.addWebapp("/app", webapp.toAbsolutePath().toString());
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/app/";
	}

	@Override
	protected void after() {
		try {
			tomcat.stop();
		} catch (Exception ex) {
			// after() cannot throw checked exceptions, so the failure is wrapped.
			throw new IllegalStateException(ex);
		}
	}

	/** A new HTTP session whose credentials were posted to CredentialServlet */
	Client login(String driver, String url) throws Exception {
		// The empty password matches the sa account that before() created with its first
		// connection.
		return login(driver, url, "");
	}

	Client login(String driver, String url, String password) throws Exception {
		// A fresh Client has an empty cookie store, so its first request opens a new session.
		Client client = new Client();
		client.login(driver, url, password);
		return client;
	}

	class Client {
		final CookieManager cookies = new CookieManager();
		/**
		 * The cookie manager keeps JSESSIONID, so every later request of this client lands in the
		 * same session.
		 */
		final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

		void login(String driver, String url) throws Exception {
			login(driver, url, "");
		}

		/**
		 * Calling this again on the same client replaces the credentials in its existing session,
		 * which the error test relies on; the response is discarded and its status is not checked.
		 */
		void login(String driver, String url, String password) throws Exception {
			String form = "driver=" + URLEncoder.encode(driver, StandardCharsets.UTF_8)
					+ "&databaseurl=" + URLEncoder.encode(url, StandardCharsets.UTF_8)
					+ "&databaseuser=sa&databasepassword=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
			http.send(HttpRequest.newBuilder(URI.create(base + "CredentialServlet"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)).build(),
					HttpResponse.BodyHandlers.discarding());
		}

		/** GET of a path below the app's root, or of a whole URL */
		HttpResponse<byte[]> get(String path) throws Exception {
			// Whole URLs, such as the links on the link pages, are used as they are.
			URI uri = URI.create(path.startsWith("http") ? path : base + path);
			return http.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray());
		}

		String text(String path) throws Exception {
			return new String(get(path).body(), StandardCharsets.UTF_8);
		}

		/**
		 * Returns null while the server has not yet set a session cookie.
		 */
		String sessionId() {
			for (HttpCookie cookie : cookies.getCookieStore().getCookies())
				if (cookie.getName().equals("JSESSIONID"))
					return cookie.getValue();
			return null;
		}
	}
}
