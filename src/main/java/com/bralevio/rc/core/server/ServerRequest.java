/*
 * Runs one request to the server as a small state machine: run() first builds an XML request,
 * scrambles it, sends it over HTTP and unscrambles the reply, then calls itself again with the run
 * state set to RESPONSE, ERROR or EXCEPTION so the matching callback fires and the phase becomes
 * DONE. Subclasses add their own elements through buildRequest and read the reply through
 * parseResponse, while listeners hear each phase change. A request is either queued on the shared
 * manager with post() or run at once on a new thread with send(). cancel() sets a flag that is
 * checked before each run step and interrupts the thread doing the I/O.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.RcCoreException;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.CRC32;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class ServerRequest implements Runnable {
	
	// Change listener callback for request changes interface.
	public interface ChangeListener {
	  /**
	   * Called on whichever thread is running the request, once per phase change: QUEUED when
	   * pushed, WORKING before the I/O, and DONE after the outcome callback.
	   */
	  public void onRequestPhaseChange(ServerRequest request);
	}
	
	/**
	 * Chooses what the next run() call does: WORK for a fresh request, then one of the outcome
	 * states set by work() or handleResponseBody before they call run() again.
	 */
	public enum RunState { WORK, RESPONSE, ERROR, EXCEPTION }
	
	public enum Phase { CREATED, QUEUED, WORKING, DONE }
	
	/**
	 * NONE is never assigned here; _result stays null until run() reaches DONE.
	 */
	public enum Result { NONE, RESPONSE, ERROR, EXCEPTION }
	
	// Log
	private static final String LOG_TAG = "ServerRequest: ";
	
	// Class of the request used for logging; never set.
	private static final Class<? extends ServerRequest> requestClassForLogging = null;
	
	
	// Instance fields
	private boolean _highPriority;
	/**
	 * Set by cancel() from any thread; read before each run step and before the response is
	 * handled, but not while send is blocked in I/O.
	 */
	private boolean _cancelled;
	/**
	 * Exception caught in work(), handed to onException when run() takes the EXCEPTION branch.
	 */
	private Exception _ex;
	private String _type;
	private RunState _runState = RunState.WORK;
	/**
	 * Null until setQueued() or run(); a request started with send() never passes through QUEUED.
	 */
	private Phase _phase;
	private Result _result;
	/**
	 * Zero unless the manager stamps it in push; the worker treats zero as never expiring.
	 */
	private long _submitTime;
	private List<ChangeListener> _listeners = new ArrayList<ChangeListener>();
	/**
	 * Holds the I/O thread only while send(byte[]) runs, so cancel() can interrupt a blocked
	 * connect, write or read.
	 */
	private Thread ioThread;
	
	// Constructor
	public ServerRequest(String type, boolean highPriority) {
		_type = type;
		_highPriority = highPriority;
	}
	
	
	// Getters
	protected ServerRequestManager getManager() { return ServerRequestManager.getInstance(); }
	public boolean isHighPriority() { return _highPriority; } 
	public boolean isCancelled() { return _cancelled; }
	public Phase getPhase() { return _phase; }
	public Result getResult() { return _result; }	
	
	
	// Marks the request as queued and notifies the listeners.
	public void setQueued() {
		_phase = Phase.QUEUED;
		onPhaseChange();
	}
	
	
	// Function to cancel the request.
	public void cancel() {
		_cancelled = true;
		try {
			// Once the flag is set, the later run() calls do nothing, so the phase is left at
			// WORKING and no outcome callback fires.
			if (ioThread != null) ioThread.interrupt();
		} catch (NullPointerException e) {} // ioThread may be cleared concurrently.
	}
	
	
	// Adds the request to the manager's queue.
	public void post() {
		// With no live manager (not yet created, or after stop()) the request is dropped and keeps
		// its current phase.
		if (getManager() != null) {
		  getManager().push(this);
		}
	}
	
	
	// Creates a new thread and immediately performs work regardless of timeout.
	public void send() {
    // Bypasses both queues and the worker's age check; the new thread runs WORK and then, nested,
    // the outcome step.
    Thread thread = new Thread(this);
    thread.start();
	}	
  
	
  @Override
	public void run() {
		// Entered twice per request: once with WORK from a worker or send(), and once more from
		// inside work() or handleResponseBody with the outcome state.
		if (!_cancelled) {
			switch (_runState) {
				case WORK:
					_phase = Phase.WORKING;
					onPhaseChange();
					work();
					break;
				case RESPONSE:
					onResponse();
					// The callback runs before the phase turns DONE, so a listener waiting for
					// DONE sees what onResponse did.
					_phase = Phase.DONE;
					_result = Result.RESPONSE;
					onPhaseChange();
					break;
				case ERROR:
					onError();
					_phase = Phase.DONE;
					_result = Result.ERROR;
					onPhaseChange();
					break;
				case EXCEPTION:
					onException(_ex);
					_phase = Phase.DONE;
					_result = Result.EXCEPTION;
					onPhaseChange();
					break;
			}
		}
	}
	
	
	// Callback.
	// <summary>Builds the specific elements for a given request. Override this for each request type.</summary>
	protected void buildRequest(XMLWriter xw) { }
	
	
	// Callback.
	// <summary>Parses the incoming XML for a given request. Override this for each request type.</summary>
	protected void parseResponse(Element responseElement, byte[] attachment) { }
	
	
	// Callback.
	// Notify caller that a response was received. Do GUI operation here if those are not allowed in request.
	protected void onResponse() { /* noop */ }
	
	
	// Callback.
	// <summary>Notify caller that an error response was received or throw an exception. Do GUI operation here if those are not allowed in request.</summary>
	protected void onError() { /* noop */ }
	
	
	// Callback.
	// <summary>Notify caller of an exception. Do GUI operation here if those are not allowed in request.</summary>
	protected void onException(Exception ex) { /* noop */ }
	
	
	// gets the time the request was posted to the queue
	public long getSubmitTime() { return _submitTime; }
	
	
	// sets the time when the request was posted to the queue
	public void setSubmitTime(long submitTime) { _submitTime = submitTime; }
	
	
	// Do the actual work!
	private void work() {
		try {
			// Create
			byte[] requestBody = buildRequestBody();
			// Scrambled in place before send, which computes the CRC header from these scrambled
			// bytes.
			scramble(requestBody);
			
			// Send/Receive
			byte[] responseBody = send(requestBody);
			// The reply is expected to be scrambled with the same key sequence starting from its
			// first byte.
			scramble(responseBody); // Unscramble the response.
			
			// Handle
			if (!_cancelled) {
				handleResponseBody(responseBody);
			}	
		} catch (Exception ex) {
			// Any failure lands here, including a bad status, a short read, a missing manager or
			// an error thrown by parseResponse, and is finished through the EXCEPTION branch of
			// run().
			Logger.logE(LOG_TAG + "SV " + this._type + " EX " + ex);
			_runState = RunState.EXCEPTION;
			_ex = ex;
			run();
		}
	}


	// This method sends the request to the server.
	private byte[] send(byte[] requestBody) throws RcCoreException {
		
		// Recorded first so that a cancel() during any of the I/O below can interrupt this thread.
		ioThread = Thread.currentThread();
		
		HttpURLConnection conn = null;
		byte[] responseBody = null;
		
		try {
				
			// Connect to the server
			URL url = new URL("http://rc1.service.example/Server.ashx");
			conn = (HttpURLConnection) url.openConnection();
			
			// User agent
			conn.setRequestProperty("User-Agent", "Nobex/android/" + Utils.getVersionName());
			
			// Accept type
			conn.setRequestProperty("Accept", "application/vnd.bralevio-rcr");
			
			// Write the crc into the header
			String crcz = Integer.toHexString(calcCRC(requestBody));
			// The CRC is sent as lowercase hex with no leading zeros, e.g. 0x0A1B2C3D becomes
			// a1b2c3d; negative values give all eight digits.
			conn.addRequestProperty("x-bralevio-crc-z", crcz);
			
			// The request and response
			conn.setDoOutput(true);
			
			// Set timeouts of 20 seconds
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(20000);
			
			// Write the request
			OutputStream os = conn.getOutputStream();
			// Since doOutput is set, writing the body makes the connection send a POST.
			os.write(requestBody);
			
			// Read the response
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// This is -1 when the server sends no Content-Length.
				int cl = conn.getContentLength();
				InputStream is = conn.getInputStream();
				// With no content length (-1, e.g. a chunked reply) the buffer grows until the body ends.
				responseBody = new byte[cl > -1 ? cl : 8192];
				int totalRead = 0;
				while (totalRead < responseBody.length) {
					int count = is.read(responseBody, totalRead, responseBody.length - totalRead);
					if (count > -1) {
						totalRead += count;
						// Example with no length: the buffer starts at 8192 bytes, becomes 16384
						// once full, then 32768, and so on until read returns -1.
						if (cl < 0 && totalRead == responseBody.length) responseBody = Arrays.copyOf(responseBody, totalRead * 2);
					} else {
						break;
					}
				}
				// Trims the growable buffer to the bytes actually read, so cl and totalRead agree
				// in the check below.
				if (cl < 0) {
					cl = totalRead;
					responseBody = Arrays.copyOf(responseBody, cl);
				}
				// Only reachable with a declared length, when the stream ends early, e.g. 500
				// bytes read of 1000.
				if (totalRead != cl) {
					throw new RcCoreException("Read too few bytes: " + totalRead + " instead of " + cl + ".");
				}				
			} else {
				throw new RcCoreException("Bad status code for " + _type + ": " + conn.getResponseCode() + ", " + conn.getResponseMessage());
			}			
			
		} catch (InterruptedIOException ex) {
			// Read and connect timeouts (20 s each) and interrupts from cancel() both arrive as
			// InterruptedIOException.
			throw new RcCoreException("Timed out or cancelled sending request " + _type + ".", ex);
		} catch (IOException ex) {
			throw new RcCoreException("Failed sending request " + _type + ".", ex);
		} finally {
			
			// Clear the interrupted status
			ioThread = null;
			// Clears any pending interrupt from cancel(). Otherwise it would carry over to the
			// worker's next wait in pop(), which would return null and end that worker.
			Thread.interrupted();
			
			// Close the connection
			if (conn != null) conn.disconnect();			
		}
		return responseBody;
	}
	

	// XOR-scrambles the buffer in place with a shifting key; applying it twice restores the data.
	private static void scramble(byte[] buffer) {
		int key = 0x34;
		for (int i = 0; i < buffer.length; i++) {
			int temp = buffer[i];
			buffer[i] = (byte) (temp ^ key);
			// Feedback bit for the next key: bits 7, 2, 1 and 0 of the current key are XORed into
			// bit 7 while the key shifts right by one, keeping it within 8 bits.
			int input = ((key & 0x80) ^ ((key & 0x04) << 5) ^ ((key & 0x02) << 6) ^ ((key & 0x01) << 7));
			key = ((key >>> 1) | input)& 0xFF;
		}
	}
	
	
	// Calculates the CRC value.
	private int calcCRC(byte[] bytes) {
		return CRC32.compute(bytes);
	}


	// Builds the body of an outbound request.
	protected byte[] buildRequestBody() throws Exception {
		
		// Setup
		User user = getManager().getApplication().getAppUser();
		XMLWriter xw = new XMLWriter();

		// Build the request
		xw.startElement("Request");
		{
		  xw.withAttribute("type", _type);
			xw.withAttribute("clientversion", "DR:" + Utils.getVersionName());
			// The client id is left out when zero, and the guid, locale and custom id are left out
			// when null, so a brand-new client may send only type and clientversion.
			xw.withAttributeIfNotZero("clientid", user.getClientID());
			xw.withAttributeIfNotNull("clientguid", user.getClientGUID());	
			xw.withAttributeIfNotNull("localeid", Localization.getInstance().getLocaleID());
			xw.withAttributeIfNotNull("customid", AppletApplication.getInstance().getCustomID());
		}
		
		// Build the specific data for the request
		buildRequest(xw);
		
		// Close the ending and convert to bytes
		xw.endElement(); // Request
		return xw.toBytes();	
	}
	

	// Processes the response body from the server.
	protected void handleResponseBody(byte[] responseBody) throws Exception  {
		
		Element responseElement;
		String type;
		int idx, xmlLength;
		
		// Find the null separator between the XML and the binary attachment
		idx = -1;
		// The first zero byte splits the reply into XML before it and a binary attachment after
		// it. E.g. for 100 bytes with a zero at index 40, the XML is bytes 0–39 and the attachment
		// is bytes 41–99, which is 59 bytes.
		for (int i=0; i<responseBody.length; i++) { if (responseBody[i] == 0) { idx = i; break; } }
		
		// Extract the xml bytes
		xmlLength = (idx >= 0) ? idx : responseBody.length;
		// A body that is empty or starts with a zero byte has no XML and counts as an error.
		if (xmlLength > 0) {	
			
			responseElement = XMLUtils.getDocumentElement(responseBody, 0, xmlLength);
			type = XMLUtils.getAttributeStringValue(responseElement, "type");
			// The reply's type must be Error or echo this request's own type; any other value, or
			// a missing attribute, ends as ERROR.
			if (type != null && type.equals("Error")) {	
			  Logger.logE(LOG_TAG + "Got Error type from the server: " + new String(responseBody));
				_runState = RunState.ERROR;
			} else if (type != null && type.equals(_type)) {
			  
				// Get the binary attachment if any
				byte[] attachment = null;
				if (idx >= 0) {
					int attachmentOffset = idx + 1;
					int attachmentLength = responseBody.length - attachmentOffset;
					// A zero byte at the very end gives an empty, non-null attachment.
					attachment = new byte[attachmentLength];
					System.arraycopy(responseBody, attachmentOffset, attachment, 0, attachmentLength);
				}
				
				// This is where the custom parsing occurs.
				parseResponse(responseElement, attachment);
				// Set only after parseResponse returns; if it throws, work() records an EXCEPTION
				// instead.
				_runState = RunState.RESPONSE;
				
			} else {
				// Response type doesn't match the request type. General error.
				_runState = RunState.ERROR;
			}
		} else {
			// Empty response. General error.
			_runState = RunState.ERROR;
		}
		
		// Re-enters run() with the chosen outcome; nothing happens there if the request was
		// cancelled in the meantime.
		run();
	}
	
	
	public void addChangeListener(ChangeListener listener) {
	  // Add listeners before post() or send(), or the early phase changes are missed.
	  _listeners.add(listener);
	}
	
	
	public void removeChangeListener(ChangeListener listener) {
	  _listeners.remove(listener);
	}
	
	
	private void onPhaseChange() {
	  // This iterates the live list, so a listener must not add or remove listeners from inside
	  // its callback.
	  for (ChangeListener listener : _listeners) {
	    listener.onRequestPhaseChange(this);
	  }
	}
	
	
}
