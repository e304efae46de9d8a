/*
 * Copies four request parameters (the database user, password, JDBC driver class and database URL)
 * into same-named attributes of the caller's HTTP session. ReportServlet reads them back from
 * there when it opens its JDBC connection. GET and POST both go through handleRequest, and no
 * response body is written.
 */
package com.elritia.ireport.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CredentialServlet extends HttpServlet {

	/**
	 * Request and response are kept in instance fields that every call shares, so doGet and doPost
	 * are synchronized to keep one request's values in place until handleRequest finishes with
	 * them.
	 */
	private HttpServletRequest request;
	private HttpServletResponse response;
	
    /** Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
    	this.request = request;
    	this.response = response;
        handleRequest();
    }
    
    /** Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
       	this.request = request;
    	this.response = response;
        handleRequest();
    }
    
    private void handleRequest() throws IOException 
    {
    	// User
    	String username = request.getParameter("databaseuser");
    	request.getSession().setAttribute("databaseuser", username);
    	
    	// Password
    	String password = request.getParameter("databasepassword");
    	request.getSession().setAttribute("databasepassword", password);
    	
    	// Driver
    	String driver = request.getParameter("driver");
    	request.getSession().setAttribute("driver", driver);
    	
    	// Url
    	String url = request.getParameter("databaseurl"); 
    	request.getSession().setAttribute("databaseurl", url);    	
    }
    
}
