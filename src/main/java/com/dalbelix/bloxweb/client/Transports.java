package com.dalbelix.bloxweb.client;

import java.security.PrivateKey;

public class Transports
{

    public static TCPTransport tcp()
    {
        return new TCPTransport();
    }

    public static TCPTransport tcp(SSLContext sslContext)
    {
        return new TCPTransport(sslContext);
    }

    public static TCPTransport tcp(boolean textualContent)
    {
        return new TCPTransport(textualContent);
    }


    public static TCPTransport tcp(SSLContext sslContext,
                                   boolean textualContent)
    {
        return new TCPTransport(sslContext, textualContent);
    }

    /**
     * Returns a wrapper around the given transport. Wrappers can be nested, for example
     * setHeader(sign(tcp(), algorithm, pk), name, value).
     */
    public static Transport sign(Transport transport,
                                 String algorithm,
                                 PrivateKey pk)
    {
        return new InstrumentRequestTransport(transport,
                new SignFunction(algorithm, pk));
    }

    /**
     * Wraps the transport with a header name and value. Combine it with sign or other setHeader
     * calls by nesting.
     */
    public static Transport setHeader(Transport transport,
                                      String headerName,
                                      String headerValue)
    {
        return new InstrumentRequestTransport(transport,
                new SetHeaderFunction(headerName, headerValue));
    }
}
