package com.elritia.ireport.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;

/**
 * Fills the requested compiled report with the request's filter parameters over a JDBC connection
 * built from the session's credentials. It writes RTF, XLS and PDF copies next to the report under
 * timestamped names, records those names in the session, and streams an HTML rendering as the
 * response.
 */
public class ReportServlet extends HttpServlet {

	/**
	 * All request state lives in fields shared across requests, so doGet and doPost are
	 * synchronized and one report runs at a time per servlet instance.
	 */
	private HttpServletRequest request;
	private HttpServletResponse response;

	private ServletOutputStream outstream;

	// jasper reports
	private String reportPath;
	private String reportFile;
	private String reportName;
	private HashMap filterParameters;

	// <editor-fold defaultstate="collapsed" desc="HttpServlet methods.">
	/**
	 * Handles the HTTP <code>GET</code> method.
	 *
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		this.request = request;
		this.response = response;
		handleRequest();
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 *
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		this.request = request;
		this.response = response;
		handleRequest();
	}

	// </editor-fold>
	private String databaseDriver = null;
	private String databaseURL = null;
	private String databaseUser = null;
	private String databasePassword = null;
	private Connection databaseConnection = null;

	/**
	 * Fields, so they keep the previous request's values; extractFilterParameters resets them to
	 * true before reading the request.
	 */
	private Boolean generateWord = true;
	private Boolean generateExcel = true;
	private Boolean generatePDF = true;

	private void handleRequest() throws IOException {
		try {
			outstream = response.getOutputStream();

			// Makes sure a session exists before any output is written, since a session cannot be
			// created once the response is committed.
			request.getSession();

			// Read the filter parameters from the request
			filterParameters = extractFilterParameters(request);

			// Init DB Connection
			if (databaseConnection == null) {
				// Runs on every request, because the finally block closes and clears the
				// connection after each one.
				initDatabaseConnection();
			}

			// Find report to compile
			if (reportPath == null) {
				// initialize "get servlet context real path"
				reportPath = getServletContext().getRealPath("/");
				// Computed on the first request and reused for the life of the instance.
				reportPath += "reports/";
			}

			// Build report name
			reportName = request.getParameter("jasperReport92549371");
			// The parameter must name a file ending in ".jasper". The last seven characters are
			// cut off below without a check, so "sales.jasper" gives reportName "sales", which
			// createUniquePath relies on.
			reportFile = reportPath + reportName;
			// Answers 400 before anything is filled when the canonical path does not lie below the
			// reports directory, e.g. for "../x.jasper".
			if (!isInsideReportPath(reportFile)) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// Strip the ".jasper" extension
			reportName = reportName.substring(0, reportName.length()
					- ".jasper".length());

			// Load report
 			JasperPrint jasperprint = null;
			// Any fill failure closes the connection and reconnects once; a second failure
			// propagates out of this block.
			try {
				jasperprint = JasperFillManager.fillReport(reportFile,
						filterParameters, databaseConnection);
			} catch (Exception ex) {
				// Re-create database session if needed
				databaseConnection.close();
				initDatabaseConnection();
				jasperprint = JasperFillManager.fillReport(reportFile,
						filterParameters, databaseConnection);
			}

			// Generate reports for each type
			if (generateWord) {
				JRRtfExporter exporter = new JRRtfExporter();
				exporter.setParameter(JRExporterParameter.JASPER_PRINT,
						jasperprint);

				// Build lookup name for session and file name
				String sessionLookupName = reportName + ".rtf";
				// The millisecond timestamp keeps repeated runs from overwriting earlier files,
				// e.g. "sales" + 123456 + ".rtf". The session key "sales.rtf" always points at the
				// latest one, which RTFServlet looks up.
				String sessionLookupFilename = reportName
						+ new Date().getTime() + ".rtf";

				// Object is plain name, value is dynamic filename
				request.getSession().setAttribute(sessionLookupName,
						sessionLookupFilename);
				// Writes into the report's own directory. This must run after ".jasper" has been
				// stripped from reportName, so that createUniquePath cuts the right length.
				exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME,
						createUniquePath(reportFile, sessionLookupFilename));

				// Export report
				exporter.exportReport();
			}

			if (generateExcel) {
				JRXlsExporter exporter = new JRXlsExporter();
				exporter.setParameter(JRExporterParameter.JASPER_PRINT,
						jasperprint);

				// Build lookup name for session and file name
				String sessionLookupName = reportName + ".xls";
				String sessionLookupFilename = reportName
						+ new Date().getTime() + ".xls";

				// Object is plain name, value is dynamic filename
				request.getSession().setAttribute(sessionLookupName,
						sessionLookupFilename);
				exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME,
						createUniquePath(reportFile, sessionLookupFilename));

				// Export report
				exporter.exportReport();
			}

			if (generatePDF) {
				JRPdfExporter exporter = new JRPdfExporter();
				exporter.setParameter(JRExporterParameter.JASPER_PRINT,
						jasperprint);

				// Build lookup name for session and file name
				String sessionLookupName = reportName + ".pdf";
				String sessionLookupFilename = reportName
						+ new Date().getTime() + ".pdf";

				// Object is plain name, value is dynamic filename
				request.getSession().setAttribute(sessionLookupName,
						sessionLookupFilename);
				exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME,
						createUniquePath(reportFile, sessionLookupFilename));

				// Export report
				exporter.exportReport();
			}

			// Prepare html response
			response.setContentType("text/html");
			// Headers are set before the exporter writes to outstream, because they are ignored
			// once the response is committed.
			response.setHeader("Content-disposition", "inline; filename=\""
					+ reportName + ".html\"");

			JRHtmlExporter exporter = new JRHtmlExporter();
			// The JasperReports image servlet reads the print from the session under this name
			// when the browser requests the images of the page.
			request.getSession().setAttribute(
					"net.sf.jasperreports.j2ee.jasper_print", jasperprint);

			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperprint);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outstream);
			exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN,
					Boolean.FALSE);
			// Image references are written as this prefix plus an image name, relative to the page
			// URL.
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI,
					"reportImage?image=");

		    // Export report
		    exporter.exportReport();
		    
		} catch (ClassNotFoundException ex) {
			// Errors go into the same output stream, so the client gets an HTML page with the
			// stack trace instead of the report. Only these three exception types are caught here;
			// any other exception leaves the method.
			ex.printStackTrace();

			PrintStream out = new PrintStream(outstream);
			out.println("<html>");
			out.println("<b>An error occured during driver lookup:</b><br/>");
			out.println("<b>Error Message:</b><br/>");
			ex.printStackTrace(out);
			out.println("</html>");
		} catch (SQLException ex) {
			ex.printStackTrace();

			PrintStream out = new PrintStream(outstream);
			out.println("<html>");
			out.println("<b>An error occured while establishing DB connection:</b><br/>");
			out.println("<b>Error Message:</b><br/>");
			ex.printStackTrace(out);
			out.println("</html>");
		} catch (JRException ex) {
			ex.printStackTrace();

			outstream.println("<html>");
			outstream
					.println("<b>An error occured during Japser generation:</b><br/>");
			outstream
					.println("<b>Error Message:</b><br/>"
							+ ex.getLocalizedMessage());
			ex.printStackTrace(new PrintStream(outstream));
			outstream.println("</html>");
		} finally {
			// Close this request's DB connection: the next one connects with its session's credentials
			if (databaseConnection != null) {
				try {
					databaseConnection.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				databaseConnection = null;
			}
		}

	}

	@SuppressWarnings("unchecked")
	private HashMap extractFilterParameters(HttpServletRequest request)
			throws IOException {
		// Request parameters become report parameters by their first letters: "s" String, "i"
		// Integer, "n" Float, "b" Boolean, "dt" Date. The prefix is removed, e.g. "iYear=5" gives
		// "Year" mapped to 5.
		HashMap filterParameter = new HashMap();

		Map parameters = request.getParameterMap();
		Set<String> keys = parameters.keySet();
		Iterator<String> iterator = keys.iterator();
		String key;
		String[] values;

		// Collect DB connection data for use
		if (databaseConnection == null) {
			// Get database information from session
			databaseDriver = (String) request.getSession().getAttribute("driver");
			// Read on every request because the connection is cleared after each one; a missing
			// attribute leaves the field null.
			databaseURL = (String) request.getSession().getAttribute("databaseurl");
			databaseUser = (String) request.getSession().getAttribute("databaseuser");
			databasePassword = (String) request.getSession().getAttribute("databasepassword");
		}

		// Generate each type unless this request leaves it out
		generateWord = generateExcel = generatePDF = true;

		while (iterator.hasNext()) {
			key = iterator.next();
			// Only the first value of a repeated parameter is used. A non-numeric value for an "i"
			// or "n" parameter throws NumberFormatException, which handleRequest does not catch.
			values = (String[]) parameters.get(key);

			// Check request for parameter name starting with "s"
			// get all parameters that start width s and insert them as string
			// parameters
			if (key.startsWith("s") && !key.equals("jasperReport92549371"))
				// only one and the first string parameter is assigned
				filterParameter.put(key.substring(1, key.length()), values[0]);

			// get all parameters that start with i
			if (key.startsWith("i") && !key.equals("jasperReport92549371"))
				// only one and the first integer parameter is assigned
				filterParameter.put(key.substring(1, key.length()), new Integer(
						values[0]));

			// get all parameters that start with n
			if (key.startsWith("n") && !key.equals("jasperReport92549371"))
				// only one and the first float parameter is assigned
				filterParameter.put(key.substring(1, key.length()), new Float(
						values[0]));

			// get all parameters that start with dt, given as dd.MM.yyyy
			if (key.startsWith("dt") && !key.equals("jasperReport92549371")) {
				// Starts from the current time, so only day, month and year come from the value.
				// It expects exactly "dd.MM.yyyy": day from characters 0–1, month from 3–4 minus 1
				// because Calendar months start at 0, and year from 6–9.
				GregorianCalendar cal = new GregorianCalendar();
				cal.set(Calendar.DAY_OF_MONTH,
						Integer.parseInt(values[0].substring(0, 2)));
				cal.set(Calendar.MONTH,
						Integer.parseInt(values[0].substring(3, 5)) - 1);
				cal.set(Calendar.YEAR,
						Integer.parseInt(values[0].substring(6, 10)));

				filterParameter.put(key.substring(2, key.length()), new Date(
						cal.getTimeInMillis()));
			}

			// get all parameters that start with b
			if (key.startsWith("b") && !key.equals("jasperReport92549371")) {
				// convert true/false to boolean
				// only one and the first boolean parameter is assigned
				if (values[0].equals("true"))
					filterParameter.put(key.substring(1, key.length()),
							true);
				else
					filterParameter.put(key.substring(1, key.length()),
							false);
			}

			// Collect option setting for generation depending on type
			if (key.equals("generateWord"))
				if (values[0].equals("true"))
					generateWord = true;
				else
					generateWord = false;
			// For all three flags, any value other than exactly "true" turns that format off, e.g.
			// "false" or "1".
			if (key.equals("generateExcel"))
				if (values[0].equals("true"))
					generateExcel = true;
				else
					generateExcel = false;
			if (key.equals("generatePDF"))
				if (values[0].equals("true"))
					generatePDF = true;
				else
					generatePDF = false;
		}

		return filterParameter;
	}

	// <editor-fold defaultstate="collapsed" desc="Own Methods">
	private void initDatabaseConnection() throws SQLException,
			ClassNotFoundException {
        // initialize jdbc driver, a java.sql.Driver only
        if (!Driver.class.isAssignableFrom(Class.forName(databaseDriver, false, getClass().getClassLoader())))
            throw new ClassNotFoundException(databaseDriver + " is not a JDBC driver");
        // Initializes the class only after the check above confirmed it is a java.sql.Driver. A
        // JDBC driver registers itself with DriverManager in its static initializer.
        Class.forName(databaseDriver);

        // create connection
        databaseConnection = DriverManager.getConnection(databaseURL, databaseUser, databasePassword);
	}

	private String cutOffJasper(String value) {
		return value.substring(0, value.length() - ".jasper".length());
	}

	private boolean isInsideReportPath(String file) throws IOException {
		String base = new File(reportPath).getCanonicalPath();
		String target = new File(file).getCanonicalPath();
		// Appending the separator keeps a sibling such as "reports2/" and the reports directory
		// itself from matching.
		return target.startsWith(base + File.separator);
	}

	private String createUniquePath(String reportFile, String uniqueFilename) {
		// Replace the report file name with the unique file name
		reportFile = reportFile.substring(0, reportFile.length()
				- (reportName.length() + ".jasper".length()));
		// With reportFile ".../reports/sales.jasper" and reportName "sales", 5 + 7 = 12 characters
		// are cut, leaving ".../reports/" before the unique name is appended.
		reportFile += uniqueFilename;

		return reportFile;
	}

	@SuppressWarnings("unchecked")
	private boolean regenerateReport(String previousReportName,
			String reportName, HashMap previousParameters, HashMap parameters) {
		// First run
		if (previousReportName == null && reportName != null)
			return true;

		// Other run, but different report
		if (previousReportName != null && reportName != null
				&& !reportName.equals(previousReportName))
			return true;

		// Report is same, but parameters are different
		if (previousReportName != null && reportName != null
				&& reportName.equals(previousReportName)) {
			// First run again, since we have the same report without previous
			// parameters
			if (previousParameters == null && parameters != null)
				return true;

			// Other run
			if (previousParameters != null && parameters != null) {
				// Find out if previous parameters are different
				String key;
				String value;
				String newValueString;
				Object newValue;
				Iterator<String> it = previousParameters.keySet().iterator();
				while (it.hasNext()) {
					// Get previous parameters
					key = it.next();
					value = (String) previousParameters.get(key);

					// Get new one
					newValue = parameters.get(key);

					if (newValue != null) {
						// Parse object to string
						newValueString = (String) newValue;

						if (!value.equals(newValueString))
							return true;
					}
				}

				return false;
			}
		}

		return false;
	}

	// </editor-fold>
}
