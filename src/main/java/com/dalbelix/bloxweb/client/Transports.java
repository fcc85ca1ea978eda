/*
 * Provides static factories for TCP transports, with an optional SSL context and start flag, plus
 * wrappers that hand a transport to InstrumentRequestTransport with a per-request function.
 * Because the wrappers accept and return Transport, they can be stacked over a factory-built
 * transport in any order.
 */
package com.dalbelix.bloxweb.client;

import java.security.PrivateKey;

public class Transports
{

    /**
     * Each overload builds a new TCPTransport, so repeated calls never share an instance.
     */
    public static TCPTransport tcp()
    {
        return new TCPTransport();
    }

    public static TCPTransport tcp(SSLContext sslContext)
    {
        return new TCPTransport(sslContext);
    }

    public static TCPTransport tcp(boolean start)
    {
        return new TCPTransport(start);
    }


    public static TCPTransport tcp(SSLContext sslContext,
                                   boolean start)
    {
        return new TCPTransport(sslContext, start);
    }

    /**
     * Returns a wrapper around the given transport. Wrappers can be nested, for example
     * setHeader(sign(tcp(), username, pk), name, value).
     */
    public static Transport sign(Transport transport,
                                 String username,
                                 PrivateKey pk)
    {
        return new InstrumentRequestTransport(transport,
                new SignFunction(username, pk));
    }

    /**
     * Each call adds one wrapper layer, so setting two headers takes two nested calls.
     */
    public static Transport setHeader(Transport transport,
                                      String headerName,
                                      String headerValue)
    {
        return new InstrumentRequestTransport(transport,
                new SetHeaderFunction(headerName, headerValue));
    }
}
