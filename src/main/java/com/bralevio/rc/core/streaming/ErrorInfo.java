/*
 * Carries one playback error from the streaming code to its handler: a severity, a numeric Code,
 * the stream URL and its index, an optional exception, a message, extra data and a context string.
 * The constructor is package-private, so instances are built only inside this package, while
 * setters let a handler later change the URL, URL index and severity.
 */
package com.bralevio.rc.core.streaming;

public class ErrorInfo {
    public enum Severity {
        SEVERITY_NONE,
        SEVERITY_NON_FATAL,
        SEVERITY_FATAL;
    };
    private Severity _severity;
    
    public enum Code
    {
        CODE_NONE(0),
        
        // player specific
        CODE_PLAYER_CREATE(201),
        CODE_PLAYER_START(202),
        CODE_PLAYER_STOP(203),
        CODE_PLAYER_ERROR(204);
        
        /**
         * Numeric code that toString prints, for example CODE_PLAYER_STOP prints 203.
         */
        public final int value;
        Code(int value) {
            this.value = value;
        }
        @Override
        public String toString() {
            return Integer.toString(value);
        }
    };
    private Code _code;
    private int _urlIndex;
    private String _url;
    private Exception _exception;
    private String _message;
    private String _additionalData;
    private String _context;
    
    /**
     * Stores every argument as given; any may be null except code, because toString calls name()
     * on it.
     */
    ErrorInfo(Severity severity, Code code, int urlIndex, String url, Exception exception,
            String message, String additionalData, String context) {
        _severity = severity;
        _code = code;
        _urlIndex = urlIndex;
        _url = url;
        _exception = exception;
        _message = message;
        _additionalData = additionalData;
        _context = context;
    }

    @Override
    public String toString() {
        // Prints the constant's name rather than its numeric value, and leaves out the URL index
        // and the exception.
        return "ErrorInfo{" + _severity + "," +
                _code.name() + "," + _url + "," + _message + "," +
                _additionalData + "," + _context + "}";
    }

    // getters.
    public Severity getSeverity() {
        return _severity;
    }

    public Code getCode() {
        return _code;
    }

    public String getURL() {
        return _url;
    }

    public Exception getException() {
        return _exception;
    }

    public String getMessage() {
        return _message;
    }

    public int getUrlIndex() {
        return _urlIndex;
    }
    
    public String getAdditionalData() {
        return _additionalData;
    }
    
    public String getContext() {
        return _context;
    }

    // setters.
    public void setUrlIndex(int value) {
        _urlIndex = value;
    }

    public void setUrl(String value) {
        _url = value;
    }

    public void setSeverity(Severity severity) {
        _severity = severity;
    }
}
