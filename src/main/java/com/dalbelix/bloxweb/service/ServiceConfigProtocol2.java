/*
 * Builds a single read-only transaction against the configuration workspace and later pulls each
 * command's results back out of the response. The transaction runs up to three query blocks
 * (services, realms and CORS rules) plus, when services are requested, one command that fetches
 * all protocol descriptors. The two methods work as a pair: extractResults finds each result by
 * its command position. It must therefore get a ScanRequest with the same load flags that
 * createRequest saw. The caller owns the output collections.
 */
package com.dalbelix.bloxweb.service;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.Protocol;
import com.dalbelix.bloxweb.internal.Specification.CORSRule;
import com.dalbelix.bloxweb.internal.Specification.Realm;
import com.dalbelix.bloxweb.internal.Specification.Service;
import com.dalbelix.connect.BloxCommand.Command;
import com.dalbelix.connect.BloxCommand.ExecInactiveBlock;
import com.dalbelix.connect.BloxCommand.GetProtocolDescriptors;
import com.dalbelix.connect.BloxCommand.ProtocolDescriptor;
import com.dalbelix.connect.ConnectBlox.Request;
import com.dalbelix.connect.ConnectBlox.Response;
import com.dalbelix.connect.ConnectBlox.Transaction;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Builds the read-only transaction that queries the configuration workspace
 * for services, authentication realms, CORS rules and protocol descriptors,
 * and extracts the results from the response.
 */
public class ServiceConfigProtocol2
    implements
    ServiceConfigProtocol
{
    @Override
    public Request.Builder createRequest(ScanRequest request)
    {
        Transaction.Builder txn = Transaction.newBuilder();
        txn.setWorkspace(request.getConfigWorkspaceName());
        // Read-only, since every command added below only queries.
        txn.setReadonly(true);

        if (request.loadServices())
        {
            ExecInactiveBlock.Builder ieb = ExecInactiveBlock.newBuilder();
            ieb.setBlockName("lb:web:config:query_services");

            // The host workspace input is bound only when the request names host workspaces;
            // otherwise the block runs with no input.
            if (request.hasHostWorkspaces())
                ieb.addInput(ConnectBloxUtils
                        .buildInputBinding("_host_workspace",
                                           request.getHostWorkspaces()));

            // This result predicate name is the same key extractResults uses to pull the service
            // protobufs from the first command.
            ieb.addReturnProtobuf(ConnectBloxUtils
                    .buildReturnLocalProtoBuf("bloxweb_internal",
                                              "lb:web:config:query_services:_result"));
            // The order commands are added in (services, realms, CORS, descriptors) is the order
            // extractResults reads them back by index.
            txn.addCommand(Command.newBuilder().setExecInactive(ieb));
        }

        if (request.loadAuthenticationRealms())
        {
            txn.addCommand(ConnectBloxUtils
                    .buildExecInactiveBlock(
                        "lb:web:config:query_realms",
                        ConnectBloxUtils
                                .buildReturnLocalProtoBuf(
                                    "bloxweb_internal",
                                    "lb:web:config:query_realms:_result")));
        }

        if (request.loadCorsRules())
        {
            txn.addCommand(ConnectBloxUtils
                    .buildExecInactiveBlock(
                        "lb:web:config:query_cors",
                        ConnectBloxUtils
                                .buildReturnLocalProtoBuf(
                                    "bloxweb_internal",
                                    "lb:web:config:query_cors:_result")));
        }

        // get protocol definitions
        if (request.loadServices())
            txn.addCommand(Command
                    .newBuilder()
                    .setProtoGetDescriptors(
                        GetProtocolDescriptors.newBuilder().setAll(true)));

        // Returned as an unbuilt builder, so the caller can still adjust the request before
        // sending it.
        return Request.newBuilder().setTransaction(txn);
    }

    /**
     * Results are appended to the caller's lists and map; nothing is cleared first, so reusing the
     * same collections across calls accumulates entries.
     */
    @Override
    public void extractResults(
        ScanRequest request,
        Response response,
        List<Service> services,
        List<Realm> realms,
        List<CORSRule> corsRules,
        Map<String, Protocol> protocols)
        throws
        InvalidProtocolBufferException,
        IOException
    {
        // Each enabled section consumes one command slot, in the order createRequest added them.
        // With services and CORS on but realms off, services are read at 0, CORS at 1 and
        // descriptors at 2.
        int cidx = 0;

        if (request.loadServices())
        {
            services.addAll(ConnectBloxUtils.extractProtoBuf(response
                    .getTransaction().getCommand(cidx++), "lb:web:config:query_services:_result",
                                                             Service
                            .getDefaultInstance()));
        }

        if (request.loadAuthenticationRealms())
        {
            realms.addAll(ConnectBloxUtils.extractProtoBuf(response
                    .getTransaction().getCommand(cidx++),
                                                           "lb:web:config:query_realms:_result",
                                                           Realm
                            .getDefaultInstance()));
        }

        if (request.loadCorsRules())
        {
            corsRules.addAll(ConnectBloxUtils.extractProtoBuf(response
                    .getTransaction().getCommand(cidx++),
                                                              "lb:web:config:query_cors:_result",
                                                              CORSRule
                            .getDefaultInstance()));
        }

        // process protocol definitions
        if (request.loadServices())
        {
            // The descriptor command was added last, so after the sections above, cidx already
            // points at it.
            List<ProtocolDescriptor> protocol_descriptors =
                response.getTransaction().getCommand(cidx++)
                        .getProtoGetDescriptors().getProtocolsList();
            for (ProtocolDescriptor pd : protocol_descriptors)
            {
                String namespace = pd.getName();
                // Keyed by descriptor name, so a repeated name overwrites the earlier entry. Each
                // descriptor is parsed as it is stored, so an exception partway through leaves the
                // earlier protocols already in the map.
                protocols
                        .put(namespace,
                             Protocol.parseFrom(namespace,
                                                pd.getDescriptorData()
                                                        .newInput()));
            }
        }

    }
}
