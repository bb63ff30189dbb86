/*
 * Reports a client event for a station as a type plus a free-text line. Static helpers build and
 * post the streaming begin, end and error reports. Each helper formats its text with the begin
 * time in brackets first, creates a request and calls post().
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.streaming.ErrorInfo;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLWriter;

public class ReportClientEventServerRequest extends ServerRequest {
	private String _stationID;
	private String _type;
	private String _text;

	public ReportClientEventServerRequest(String stationID, String type, String text) {
		super("ReportClientEvent", false);
		
		_stationID = stationID;
		_type = type;
		_text = text;
	}
	
	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
			xw.withElement("StationID", _stationID);
			xw.withElement("Type", _type);
			xw.withElement("Text", _text);
		xw.endElement();
	}

	public static void reportStreamingBegins(String stationId, long beginTime) {
		// Both suffixes lack ;apn= and ;ConnectionUID=, so buildUsingText returns an empty string
		// here and no Using part is added.
		String urlSuffix = getStreamingUrlConnectionSuffix(Utils.areWeWifi());
		String using = buildUsingText(urlSuffix);

		String reportText = buildStreamingBeginsReportText(using, beginTime);

		ReportClientEventServerRequest request  = new ReportClientEventServerRequest(stationId, "StreamingBegins", reportText);
		
		request.post();
	}

	public static void reportStreamingEnds(long beginTime, long duration, String stationId) {
		String reportText = buildStreamingEndsReportText(beginTime, duration);

		ReportClientEventServerRequest request  = new ReportClientEventServerRequest(stationId, "StreamingEnds", reportText);
		
		request.post();
	}

	public static void reportStreamingError(String stationId, ErrorInfo errorInfo, long beginTime) {
		String reportText = buildStreamingErrorReportText(errorInfo, beginTime);

		ErrorInfo.Severity severity = errorInfo.getSeverity();

		// Only SEVERITY_FATAL maps to StreamingFatalError. Every other severity, null included, is
		// sent as StreamingNonfatalError.
		ReportClientEventServerRequest request  = new ReportClientEventServerRequest(stationId,
			severity == ErrorInfo.Severity.SEVERITY_FATAL ? "StreamingFatalError" : "StreamingNonfatalError",
			reportText);
		
		request.post();
	}

	private static String buildStreamingErrorReportText(ErrorInfo errorInfo, long beginTime) {
		StringBuffer sb = new StringBuffer();

		sb.append("[").append(beginTime).append("]");

		ErrorInfo.Code code = errorInfo.getCode();
		String msg = errorInfo.getMessage();
		Exception exception = errorInfo.getException();
		String url = errorInfo.getURL();
		String additionalData = errorInfo.getAdditionalData();
		String context = errorInfo.getContext();

		// Each optional part prints N/A when null, e.g. [1500] Code=... Message=N/A
		// ExceptionType=java.io.IOException URL=N/A AdditionalData=N/A Context=N/A.
		sb.append(" Code=").append(code);
		sb.append(" Message=").append(msg != null ? msg : "N/A");
		sb.append(" ExceptionType=").append(exception != null ? exception.getClass().getName() : "N/A");
		sb.append(" URL=").append(url != null ? url : "N/A");
		sb.append(" AdditionalData=").append(additionalData != null ? additionalData : "N/A");
		sb.append(" Context=").append(context != null ? context : "N/A");

		return sb.toString();
	}

	private static String buildStreamingEndsReportText(long beginTime, long duration) {
		StringBuffer sb = new StringBuffer();

		sb.append("[").append(beginTime).append("]");
		// Produces text like [1500] Duration=3000, with both numbers in whatever units the caller
		// passes.
		sb.append(" Duration=").append(duration);

		return sb.toString();
	}

	private static String buildUsingText(String urlSuffix) {
		// Returns the tail starting at ;apn= if present, else the tail starting at
		// ;ConnectionUID=, else an empty string; e.g. ";deviceside=true;apn=x" gives ";apn=x".
		int apnIndex = urlSuffix.indexOf(";apn=");

		String s;

		if (apnIndex >= 0) {
			s = urlSuffix.substring(apnIndex);
		} else {
			int uidIndex = urlSuffix.indexOf(";ConnectionUID=");

			if (uidIndex >= 0) {
				s = urlSuffix.substring(uidIndex);

			} else {
				s = "";

			}
		}

		return s;
	}

	private static String buildStreamingBeginsReportText(String using, Object beginTime) {
		StringBuffer sb = new StringBuffer();

		sb.append("[").append(beginTime).append("]");
		sb.append(" Via=").append(Utils.getNetworkType());

		// Using is appended only for a non-null, non-empty value.
		if (using != null && using.length() > 0) {
			sb.append(" Using=").append(using);
		}

		return sb.toString();
	}

	public static String getStreamingUrlConnectionSuffix(boolean useWifi) {
		// The Wi-Fi suffix is the same as the other one with interface=wifi added.
		return useWifi ? ";deviceside=true;interface=wifi" : ";deviceside=true";
	}
}
