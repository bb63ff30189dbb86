package com.bralevio.rc.core.utils.network;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponseFactory;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.LineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.util.CharArrayBuffer;

/**
 * Response parser that turns a status line containing "ICY " into an HTTP/1.0 one, so the stock
 * line parser accepts it. Other lines pass through unchanged.
 */
public class IcyHttpResponseParser extends DefaultResponseParser {

    private int icyMaxGarbageLines;
    private final HttpResponseFactory icyResponseFactory;
    private CharArrayBuffer icyLineBuf;

    /**
     * Creates a response parser that also accepts "ICY" status lines.
     *
     * @param buffer       the session input buffer.
     * @param lineParser   the line parser.
     * @param responseFactory the response factory.
     * @param params HTTP parameters.
     */
    public IcyHttpResponseParser(
            final SessionInputBuffer buffer,
            final LineParser lineParser,
            final HttpResponseFactory responseFactory, 
            final HttpParams params) {
        super(buffer, lineParser, responseFactory, params);
        
        icyMaxGarbageLines = 1000;
        icyLineBuf = new CharArrayBuffer(128);
        icyResponseFactory = responseFactory;
    }

    @Override
    protected HttpMessage parseHead(
            final SessionInputBuffer sessionBuffer)
    throws IOException, HttpException {

        //parse out the HTTP/1.0 200 line
        int i = 0;
        String tmp;
        
        while(true) {
            //clear the buffer
            icyLineBuf.clear();
            
            int l = sessionBuffer.readLine(icyLineBuf);
            
            //get it in a string
            tmp = icyLineBuf.substring(0, icyLineBuf.length());
            // Every "ICY" in the line is replaced, not only the leading one. For example, "ICY 200
            // OK" becomes "HTTP/1.0 200 OK".
            if (tmp.contains("ICY ")) {
                //replace ICY by HTTP/1.0
                tmp = tmp.replace("ICY", "HTTP/1.0");
            }
            
            // The rewritten line is longer than the one read, so it goes into a new buffer, sized
            // to hold it, with its length set explicitly, and the cursor below covers the whole of it.
            icyLineBuf = new CharArrayBuffer(Math.max(128, tmp.length()));
            System.arraycopy(tmp.toCharArray(), 0, icyLineBuf.buffer(), 0, tmp.length());
            icyLineBuf.setLength(tmp.length());
            
            // End of stream counts as no response only before the first line. A later end of
            // stream falls through to the garbage-line check.
            if (l == -1 && i==0) {
                // The server just dropped connection on us instead of sending a response
                throw new NoHttpResponseException("The target server failed to respond");
            }

            //try to parse a protocol version
            final ParserCursor cursor = new ParserCursor(0, icyLineBuf.length());
            if (lineParser.hasProtocolVersion(icyLineBuf, cursor)) {
                final StatusLine statusline = lineParser.parseStatusLine(icyLineBuf, cursor);
                return icyResponseFactory.newHttpResponse(statusline, null);
            }
            else {
                // Lines without a protocol version are skipped. With icyMaxGarbageLines at 1000, i
                // counts 0 to 999 over skipped lines, and the next bad line throws. End of stream
                // throws at once.
                if (l == -1 || i >= icyMaxGarbageLines) {
                    // ProtocolException should be raised
                    throw new ProtocolException("The server failed to respond with a valid HTTP response");
                }
            }

            i++;
        }
    }
}
