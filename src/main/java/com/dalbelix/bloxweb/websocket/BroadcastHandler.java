/*
 * Relays text messages among WebSocket clients that share a channel; the channel is the request
 * path below the service prefix. Each connection gets a socket object held in the shared _sockets
 * set, and broadcast sends a message to every other socket on the same channel. In raw mode text
 * is passed on unchanged. Otherwise a JSON protocol layer gives each peer a random id, announces
 * joins and leaves, keeps each peer's last state in _protocolSocketMap, and answers peer-list and
 * targeted-message requests. The raw service parameter, read in init, picks the mode for
 * connections established afterwards.
 */
package com.dalbelix.bloxweb.websocket;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dalbelix.bloxweb.URIUtils;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;

public class BroadcastHandler extends AbstractWebSocketHandler {

    /**
     * Every open socket of either kind; broadcast iterates it, so a socket must be in it to
     * receive and is removed on close. A concurrent set lets connections open and close while a
     * broadcast iterates.
     */
    private Set<RawBroadcastWebSocket> _sockets = Sets.newConcurrentHashSet();
    private boolean _raw = false;
    /**
     * Protocol sockets keyed by their random id, used for peer lists and for resolving targeted
     * messages; raw sockets never enter it.
     */
    private Map<String, ProtocolBroadcastWebSocket> _protocolSocketMap = Maps.newConcurrentMap();

    /**
     * Lenient parser that accepts comments and single quotes. On output NON_DEFAULT leaves out
     * fields at their default, so join=false, leave_code=0 and null fields are not sent.
     */
    private final ObjectMapper _mapper = new ObjectMapper(
            new JsonFactory().enable(JsonParser.Feature.ALLOW_COMMENTS).enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES))
            .setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);

    public BroadcastHandler() {
        super("Broadcast");
    }

    @Override
    public void description(StringBuilder sb) {
        sb.append("<li>Broadcast handler</li>");
    }

    @Override
    public void stop() {
        // Errors from one close are swallowed so the loop goes on to the remaining sockets.
        _protocolSocketMap.clear();
        for (RawBroadcastWebSocket socket : _sockets) {
            try {
                socket._connection.close();
            } catch (Exception e) {
            }
        }
    }

    public void init(Section section, ServiceConfig config) {
        super.init(section, config);
        // Decides, for each later connection, whether it gets a raw or a protocol socket.
        _raw = URIUtils.getBooleanDefaultFalse(config.getParameterValue("raw"));
    }

    @Override
    public Optional<? extends WebSocket> establishWebSocketConnection(HttpServletRequest req, String protocol) {
        String channel = getChannelName(req);
        // The username comes from the request attribute x-dalbelix-username when present. A
        // protocol socket is also a raw socket, so both kinds go into _sockets.
        RawBroadcastWebSocket socket = _raw ? new RawBroadcastWebSocket(channel) : new ProtocolBroadcastWebSocket(channel, Optional.ofNullable((String) req.getAttribute("x-dalbelix-username")));
        _sockets.add(socket);
        return Optional.ofNullable(socket);
    }

    private String getChannelName(HttpServletRequest req) {
        // Two clients share a channel exactly when this string is equal for their request URIs.
        return URIUtils.getResourcePathAsString(req.getRequestURI(), _service.getPrefix());
    }

    private void broadcast(WebSocket.Connection from, String message, String channel) {
        for (RawBroadcastWebSocket socket : _sockets) {
            // The sender is skipped by connection identity, and sockets in other channels are
            // skipped.
            if (from != socket._connection && channel.equals(socket._channel)) {
                try {
                    socket._connection.sendMessage(message);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Plain relay: each text frame is forwarded as is to the rest of its channel. The connection
     * arrives only in onOpen, so _connection is null until then.
     */
    private class RawBroadcastWebSocket implements WebSocket.OnTextMessage {
        protected WebSocket.Connection _connection = null;
        protected String _channel = null;

        public RawBroadcastWebSocket(String channel) {
            _channel = channel;
        }

        public void onOpen(WebSocket.Connection connection) {
            _connection = connection;
        }

        /**
         * A non-null close reason is relayed to the channel like an ordinary message.
         */
        public void onClose(int leave_code, String msg) {
            _sockets.remove(this);
            if (null != msg) {
                broadcast(_connection, msg, _channel);
            }
        }

        public void onMessage(String message) {
            if (null != message) {
                broadcast(_connection, message, _channel);
            }
        }
    }

    /**
     * Outgoing frames are BroadcastMessage or Error objects serialized by _mapper; incoming frames
     * are parsed as BroadcastRequest.
     */
    private class ProtocolBroadcastWebSocket extends RawBroadcastWebSocket {

        /**
         * Identifies this peer to the others; it keys _protocolSocketMap and is what a targeted
         * message names.
         */
        private String _id = UUID.randomUUID().toString();

        protected final Optional<String> _username;

        // last state announced by this peer, reported in peer lists
        private Object _state = null;

        public ProtocolBroadcastWebSocket(String channel, Optional<String> username) {
            super(channel);
            this._username = username;
        }

        @Override
        public void onOpen(WebSocket.Connection connection) {
            _logger.info("Broadcast websocket connection openned");
            // Registered before the announcement, so the peer list sent back at the end includes
            // this peer itself. A serialization failure only skips the join announcement.
            _protocolSocketMap.put(_id, this);
            _connection = connection;
            BroadcastProtocol.BroadcastMessage msg = new BroadcastProtocol.BroadcastMessage();
            msg.id = _id;
            msg.join = true;
            if (_username.isPresent()) {
                msg.username = _username.get();
            }
            try {
                broadcast(connection, _mapper.writeValueAsString(msg), _channel);
            } catch (JsonProcessingException e) {
                // ignore
            }

            // send a full list of peers to the newly connected user
            send(peers());
        }

        @Override
        public void onClose(int leave_code, String msg) {
            // Removed before the leave message, so later peer lists no longer contain this peer.
            // Others get id, leave_code, the close reason and the username.
            _sockets.remove(this);
            _protocolSocketMap.remove(_id);

            _logger.info("Broadcast websocket connection closed: " + leave_code + " '" + msg + "'");

            BroadcastProtocol.BroadcastMessage bm = new BroadcastProtocol.BroadcastMessage();
            bm.id = _id;
            bm.leave_code = leave_code;
            bm.msg = msg;
            if (_username.isPresent()) {
                bm.username = _username.get();
            }
            try {
                broadcast(_connection, _mapper.writeValueAsString(bm), _channel);
            } catch (JsonProcessingException e) {
                // ignore
            }
        }

        @Override
        public void onMessage(String message) {
            // Null or empty text is a ping, answered with an empty frame rather than parsed.
            if (null == message || message.isEmpty()) {
                _logger.info("Received broadcast websocket ping.");
                try {
                    _connection.sendMessage("");
                } catch (IOException e) {
                    // ignore
                }
                return;
            }

            _logger.info("Received broadcast websocket message: " + message);

            try {
                BroadcastProtocol.BroadcastRequest request = _mapper.readValue(message, BroadcastProtocol.BroadcastRequest.class);
                BroadcastProtocol.BroadcastMessage msg = new BroadcastProtocol.BroadcastMessage();
                msg.id = _id;
                if (_username.isPresent()) {
                    msg.username = _username.get();
                }

                // Example: {msg:'hi', id:'X'} sends msg only to peer X and then clears it, so
                // nothing is broadcast unless a state comes too; {msg:'hi'} alone goes to every
                // other peer in the channel.
                if (null != request.msg) {
                    msg.msg = request.msg;
                }

                // targeted message
                if (null != request.id && null != request.msg) {
                    msg.msg = request.msg;
                    send(msg, request.id);
                    // only send message to specified peer
                    msg.msg = null;
                }

                // The state is kept for later peer lists and broadcast with any message; the put
                // stores the same object again under its id.
                if (null != request.state) {
                    msg.state = request.state;
                    _state = request.state;
                    _protocolSocketMap.put(_id, this);
                }

                // A request with only peers:true, or only a targeted message, broadcasts nothing.
                if (null != msg.msg || null != msg.state) {
                    broadcast(_connection, _mapper.writeValueAsString(msg), _channel);
                }

                // The peer list goes only to the requester, after any broadcast.
                if (request.peers) {
                    send(peers());
                }
            } catch (IOException e) {
                // Parse and mapping failures, including JSON fields BroadcastRequest lacks under
                // Jackson's default settings, are answered with error code 1 to the sender only.
                _logger.error("Invalid broadcast request: " + e);
                send(error(1, "Invalid request."));
            }
        }

        /**
         * Lists every protocol peer in this channel, this one included, with id, last state and
         * username; the message id is the requester's own.
         */
        protected BroadcastProtocol.BroadcastMessage peers() {
            BroadcastProtocol.BroadcastMessage msg = new BroadcastProtocol.BroadcastMessage();
            msg.id = _id;
            List<BroadcastProtocol.Peer> peers = Lists.newArrayList();
            for (ProtocolBroadcastWebSocket peer : _protocolSocketMap.values()) {
                if (_channel.equals(peer._channel)) {
                    BroadcastProtocol.Peer p = new BroadcastProtocol.Peer();
                    p.id = peer._id;
                    p.state = peer._state;
                    p.username = peer._username.orElse(null);
                    peers.add(p);
                }
            }
            msg.peers = peers;
            return msg;
        }

        protected BroadcastProtocol.Error error(int code, String description) {
            BroadcastProtocol.Error err = new BroadcastProtocol.Error();
            err.code = code;
            err.description = description;
            return err;
        }

        /**
         * Sends only to this peer's own connection; serialization and I/O failures are dropped.
         */
        public void send(Object m) {
            try {
                _connection.sendMessage(_mapper.writeValueAsString(m));
            } catch (IOException e) {
                // ignore
            }
        }

        public void send(Object m, String id) {
            ProtocolBroadcastWebSocket targetPeer = _protocolSocketMap.get(id);
            // The target must exist and share the channel; otherwise the sender, not the target,
            // gets error code 2.
            if (null == targetPeer || !_channel.equals(targetPeer._channel)) {
                send(error(2, "Invalid target id."));
            } else {
                targetPeer.send(m);
            }
        }
    }
}
