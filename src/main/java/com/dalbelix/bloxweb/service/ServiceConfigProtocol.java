package com.dalbelix.bloxweb.service;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.Protocol;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.connect.ConnectBlox;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Interface which encodes the different activities in the modular
 * implementations of the service scanner: building the query request and
 * extracting information from the top-level results.
 */
public interface ServiceConfigProtocol {

    /**
     * Builds the query that the scanner sends to fetch service definitions.
     */
    public ConnectBlox.Request.Builder createRequest(ScanRequest scanRequest);

    /**
     * Being void, this reports what it finds only by adding to the given lists and map.
     */
    public void extractResults(
		    ScanRequest scanRequest,
		    ConnectBlox.Response response,
		    List<Specification.Service> servicesAll,
		    List<Specification.Realm> realmsAll,
		    List<Specification.CORSRule> corsRulesAll,
		    Map<String,Protocol> protocolsAll)
	    throws InvalidProtocolBufferException, IOException;
}
