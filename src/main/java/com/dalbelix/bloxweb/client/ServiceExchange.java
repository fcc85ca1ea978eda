package com.dalbelix.bloxweb.client;

/**
 * Indicates an object is able to exchange messages with an
 * LB Web service. Acts like a LB Web service contract,
 * although it is not strictly a contract, but only a marker
 * interface. 
 */
public interface ServiceExchange
{

}
