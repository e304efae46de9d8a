/*
 * Answers a request for the Excel export of a report with a small HTML page whose Excel icon links
 * to the file ReportServlet exported earlier in this session. The base name of the report
 * parameter plus .xls is the session key holding the timestamped file name. The file's disk path
 * is registered with the session's SessionListener collector before the page is written, so the
 * file is deleted when the session ends.
 */
package com.elritia.ireport.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class XLSServlet extends HttpServlet {

	private static final String extension = "xls"; 
	/**
	 * These fields are shared by every call; the synchronized doGet and doPost keep them stable
	 * until handleRequest returns.
	 */
	private HttpServletRequest request;
	private HttpServletResponse response;
	private HttpSession session;
	
    /** Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) 
    	throws ServletException, IOException 
    {
    	this.request = request;
    	this.response = response;
        
        handleRequest();
    }    
    
    /** Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
     public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) 
    	throws ServletException, IOException 
    {
    	this.request = request;
    	this.response = response;
        
        handleRequest();  
    }   

    
    private void handleRequest() throws IOException 
    {
    	session = request.getSession();

    	// Get file names
    	String report = request.getParameter("report");

    	// Generate output depending on jasper type
    	generateIframeLink(report);	
    }    
    
    private void generateIframeLink(String report) throws IOException
    {
    	// Get server url
        String serverpath = request.getRequestURL().toString();
        // Removes the simple class name from the end of the request URL, which requires the
        // servlet to be mapped at a path ending in XLSServlet. The 10 characters cut leave the
        // calling folder's URL.
        serverpath = serverpath.substring(0, serverpath.length() - XLSServlet.class.getSimpleName().length());
        serverpath += "reports/";
        String imagepath = serverpath + "images/excel.png";
        
        // Get filename
        String currentReport = cutOffJasper(report) + ".".concat(extension);
        // For report sales.jasper the key is sales.xls, and its value is the name ReportServlet
        // exported, such as sales, the export time in milliseconds, then .xls. The value is null
        // if never set.
        String filename = (String) request.getSession().getAttribute(currentReport);

        // Add collected file to session listener
	    String reportPath = getServletContext().getRealPath("/");
	    reportPath += "reports/";
	    reportPath += filename;

		// Registering the path with the collector from sessionCreated is what lets
		// sessionDestroyed delete the file later.
		SessionListener listener = (SessionListener) session.getAttribute("SessionCloser");
	    listener.addFile(reportPath);
	    session.setAttribute("SessionCloser", listener);
	    
	    // Continue
	    serverpath += filename;
        PrintWriter out = response.getWriter();
        
        out.println("<html>");
        out.println("<head>");
        out.println("<style type='text/css'>");
        out.println("html,body,iframe { overflow: hidden; }");
        out.println("html,body,iframe { margin:0; padding:0; }");
        out.println("a,img {border: none; }");
        out.println("</style>");
        out.println("</head>");
        out.println("<body>");
        out.println("<a href='" + serverpath + "' target='_blank'><img src='" + imagepath + "'></a>");
        out.println("</body>");
        out.println("</html>");
    }
    
    private String cutOffJasper(String value)
    {
    	// Drops the last 7 characters without checking the suffix. A null value or one shorter
    	// than 7 characters throws.
    	return value.substring(0, value.length() - ".jasper".length());
    }
    
    
}
