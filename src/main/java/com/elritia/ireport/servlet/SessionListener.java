/*
 * Serves two roles. As the registered session listener it logs session start and end, and at
 * creation it puts a fresh instance of itself into the session to collect file paths. The report
 * link servlets add exported file paths to that per-session collector, and when the session is
 * destroyed each collected path is deleted from disk.
 */
package com.elritia.ireport.servlet;

import flex.messaging.io.ArrayCollection;

import java.io.File;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener {

	private ArrayCollection filesToDelete = new ArrayCollection();
	
	public void sessionCreated(HttpSessionEvent event) {
		System.out.println("New session started...".concat(event.getSession().getId()));
		
		// Put an own collector into the session so the servlets can register this session's file paths
		event.getSession().setAttribute("SessionCloser", new SessionListener());
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		System.out.println("Session destroyed...".concat(event.getSession().getId()));

		// Remove all files handed out to this session
		SessionListener closer = (SessionListener) event.getSession().getAttribute("SessionCloser");
		String path;
		for(int i=0; i < closer.filesToDelete.size(); i++)
		{
			path = (String) closer.filesToDelete.get(i);
			System.out.println("Removing file: " + path);
			File file = new File(path);
			// The result of delete is ignored, so a path whose file is already gone is simply
			// passed over.
			file.delete();
		}
	}
	
	public void addFile(String path)
	{
		filesToDelete.add(path);
	}
	
	public ArrayCollection getFilesToDelete() {
		return filesToDelete;
	}

	public void setFilesToDelete(ArrayCollection filesToDelete) {
		this.filesToDelete = filesToDelete;
	}

}
