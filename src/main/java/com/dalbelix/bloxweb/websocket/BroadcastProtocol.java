/*
 * JSON shapes of the broadcast protocol, mapped by Jackson through public field names: clients
 * send BroadcastRequest, and the server sends BroadcastMessage, which may carry a list of Peer
 * entries, or a bare Error.
 */
package com.dalbelix.bloxweb.websocket;

import java.util.List;

public class BroadcastProtocol {

    static public class Peer {
        public String id;
        public String username;
        public Object state;

    }

    static public class Error {
        public int code;
        public String description;
    }

    static public class BroadcastRequest {
        public Object msg;
        public Object state;
        public boolean peers;
        public String id;
    }

    static public class BroadcastMessage {
        public String id;
        public String username;
        public boolean join;
        public int leave_code;
        public Object state;
        public Object msg;
        public Error error;
        public List<Peer> peers;
    }
}
