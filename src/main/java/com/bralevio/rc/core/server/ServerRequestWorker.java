/*
 * A thread that keeps taking requests from the manager and running them on itself, until it is
 * cancelled or pop() returns null after stop(). A stamped request that has waited 120000 ms or
 * more is skipped with a warning instead of being run.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.global.Logger;

public class ServerRequestWorker extends Thread {
	
	private ServerRequestManager _manager;
	private boolean _hiOnly;
	private boolean canceled = false;
	
	
	public ServerRequestWorker(ServerRequestManager manager, String name, boolean hiOnly) {
	  super(name);
		_manager = manager;
		_hiOnly = hiOnly;
	}
	
	
	public void cancel() { 
	  canceled = true;
	}
	
	
	public void run() {
		try {
			// The flag is only seen between requests; a pop() that is blocked is ended by stop()'s
			// notifyAll.
			while (!canceled) {
			  
				ServerRequest request = _manager.pop(_hiOnly);
				if (request != null) {
				  
					long submitTime = request.getSubmitTime();
					long now = System.currentTimeMillis();
					long age = now - submitTime;
					
					// If it's in the queue for too long and submitTime > 0 (means server request that needs to time out) discard item
					if (submitTime == 0 || age < 1000 * 60 * 2) {	
						request.run();
					} else {
						Logger.logW("SV PO OLD " + age);
					}
					
				} else {
					break; // We are dying
				}
			}
		} catch (Exception ex) {
			Logger.logE("SV WO EX", ex);
		}
	}
}
