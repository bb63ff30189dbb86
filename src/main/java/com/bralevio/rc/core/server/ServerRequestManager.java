/*
 * Holds the shared request queue as two lists, one for high and one for low priority, guarded by
 * this object's monitor. push() appends a request and wakes waiting threads, and pop() blocks
 * until there is a request the caller may take. The constructor registers itself as the global
 * instance and starts two workers: one takes only high-priority requests, the other takes high
 * first and then low. stop() clears the instance and wakes all waiters, so every blocked pop()
 * returns null.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.AppletApplication;

import java.util.ArrayList;
import java.util.List;

public class ServerRequestManager {
	
	
	// Instance
	private List<ServerRequest> _hi = new ArrayList<ServerRequest>();
	private List<ServerRequest> _lo = new ArrayList<ServerRequest>();
	private boolean _setSubmitTimeEnabled;
	private AppletApplication _application;
	private List<ServerRequestWorker> workers;
	
	
	// Singleton instance.
	private static ServerRequestManager instance;
	
	
	// Getters/Setters
	public static ServerRequestManager getInstance() { return instance; }
	public AppletApplication getApplication() { return _application; }

	
	public ServerRequestManager(AppletApplication application) {		
	  instance = this;
		_application = application;
		
		// Start the request workers
		workers = new ArrayList<ServerRequestWorker>();
		workers.add(new ServerRequestWorker(this, "ServerRequestWorker_high1", true));
		workers.add(new ServerRequestWorker(this, "ServerRequestWorker_low1", false));
		for (ServerRequestWorker worker : workers) worker.start();		
	}
	
	
	// This is called from a different thread, so it is synchronized.
	public synchronized void stop() { 
	  instance = null;
	  for (ServerRequestWorker worker : workers) {
	    worker.cancel();
	  }
		notifyAll(); // This causes pop() to return null, allowing the workers to die gracefully.
	}
	
	
	public void enableSetSubmitTime(boolean val) { _setSubmitTimeEnabled = val; }
	
	
	public synchronized void push(ServerRequest request) {	
		// The stamp lets the worker drop requests that waited two minutes or more; without it the
		// time stays 0 and never expires.
		if (_setSubmitTimeEnabled) request.setSubmitTime(System.currentTimeMillis());
		if (request.isHighPriority()) {
			_hi.add(request);
		} else {
			_lo.add(request);
		}
		request.setQueued();
		notifyAll();
	}
	
	
	public synchronized ServerRequest pop(boolean hiOnly) {
		ServerRequest request = null;
		while (instance != null &&
		        ((hiOnly && _hi.size() == 0) || (!hiOnly && (_hi.size() == 0 && _lo.size() == 0)))) {
			try {
				wait();
			} catch (InterruptedException ex) {
				return request;
			}
		}
		if (instance != null) {
		  // The low worker also prefers high-priority items. The high worker only gets here when
		  // _hi is non-empty, so it never removes from _lo.
		  request = _hi.size() > 0 ? _hi.remove(0) : _lo.remove(0);
		}
		return request;	
	}
}
