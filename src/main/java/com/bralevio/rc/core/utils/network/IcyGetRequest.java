/*
 * get builds a fresh IcyHttpClient, whose overridden factory chain produces a connection manager,
 * then its operator, and finally IcyClientConnection, the one place where the response parser is
 * replaced. Everything else, from the scheme registry to request execution, is the stock Apache
 * client. Each call makes its own client and manager, so no connection is shared between requests.
 */
package com.bralevio.rc.core.utils.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicLineParser;
import org.apache.http.params.HttpParams;

/**
 * A GET whose connection reads the response head with IcyHttpResponseParser, so a shoutcast
 * "ICY 200 OK" status line is accepted like an HTTP/1.0 one. Each request uses its own client.
 */
public class IcyGetRequest {

    private final String _url;

    public IcyGetRequest(String url) {
        _url = url;
    }

    /**
     * Returns the response with its body unread; closing the body's stream releases the connection.
     */
    public HttpResponse get() throws IOException {
        return new IcyHttpClient().execute(new HttpGet(_url));
    }

    private static class IcyHttpClient extends DefaultHttpClient {

        @Override
        protected ClientConnectionManager createClientConnectionManager() {
            // A single-connection manager; the only change is the operator that builds its
            // connections.
            return new BasicClientConnectionManager() {
                @Override
                protected ClientConnectionOperator createConnectionOperator(SchemeRegistry registry) {
                    return new DefaultClientConnectionOperator(registry) {
                        @Override
                        public OperatedClientConnection createConnection() {
                            // Every connection this client opens reads responses with the
                            // ICY-aware parser.
                            return new IcyClientConnection();
                        }
                    };
                }
            };
        }
    }

    private static class IcyClientConnection extends DefaultClientConnection {

        // The parser is declared for HttpMessage; the messages it makes are responses.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        protected HttpMessageParser<HttpResponse> createResponseParser(SessionInputBuffer buffer,
                HttpResponseFactory responseFactory, HttpParams params) {
            // The raw cast fits the parser to the HttpResponse type the method declares;
            // BasicLineParser.INSTANCE is the stock line parser.
            return (HttpMessageParser) new IcyHttpResponseParser(buffer, BasicLineParser.INSTANCE, responseFactory, params);
        }
    }
}
