package com.dalbelix.connect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.dalbelix.bloxweb.ConnectBloxExecutors;
import com.dalbelix.bloxweb.GlobalConfig;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.common.config.Configuration;
import com.dalbelix.common.config.Configurations;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides two-way communication to ConnectBlox. Requests are sent in the form
 * of protobuf messages serialized into byte streams so that the messages can be
 * delimited appropriately on the byte stream. There is an {@link #call}
 * method that takes a request and returns a future response.
 */
public final class MyConnectBloxSession<REQ extends Message, RES extends Message>
    extends MyProtoBufSession<REQ, RES> {
    
    private static Logger _logger = SystemDLogger.getLogger("MyConnectBloxSession");
    
    /** Enumerates types of error that can occur in this module */
    public enum ConnectBloxSessionErrorSort implements ErrorSort {
        CONFIGURATION, // Problem in the configuration file
        UNABLE_TO_CONNECT, // Connection is refused by the host supplied
        UNKNOWN_HOST
        // Host supplied cannot be found on the network
    }

    /** Name of the configuration file to be loaded */
    private static final String CONNECTBLOX_CONFIG_FILE = "lb-server.config";
    /** Default ConnectBlox port number to connect to */
    public static final int CONNECTBLOX_REGULAR_PORT = 5518;
    /**
     * Default used when the configuration lacks server.adminPort; the regular default covers
     * server.port the same way.
     */
    public static final int CONNECTBLOX_ADMIN_PORT = 5519;

    /**
     * Determines the port to connect to ConnectBlox service by looking up the
     * configuration file.
     * 
     * @param optConfig
     *            If an optional configuration file is supplied it first checks
     *            for the port number there. Default configuration is used only
     *            when the optional file is not specified or the port is not
     *            specified in the optional configuration file.
     * @param admin
     *            Determine to use the regular or admin port
     * @return Port number to connect to ConnectBlox
     * @throws MyProtoBufSession.Exception
     */
    private static int getPort(Optional<Configuration> optConfig,
                               boolean admin)
        throws MyProtoBufSession.Exception {
        // The Optional itself must not be null; an empty one means no configuration file was
        // found.
        assert (optConfig != null);
        
        /** Key in configuration file that specifies the port number */
        final String CONNECTBLOX_PORT_KEY = "port";
        final String CONNECTBLOX_ADMIN_PORT_KEY = "adminPort";

        // Resolves to "server.adminPort" or "server.port".
        final String CONNECTBLOX_KEY = (admin ? "server." + CONNECTBLOX_ADMIN_PORT_KEY
                                              : "server." + CONNECTBLOX_PORT_KEY);        
        if (optConfig.isPresent()) {
            Configuration config = optConfig.get();
            // If key present in given config file then use that port
            if (config.contains(CONNECTBLOX_KEY)) {
                // contains() was checked just above, so the value is expected to be present.
                String portStr = config.getString(CONNECTBLOX_KEY).get();
                try {
                    // Out-of-int-range or non-numeric text raises NumberFormatException and
                    // becomes a CONFIGURATION error below. Only negative values are rejected here,
                    // so 0 is accepted.
                    int n = Integer.parseInt(portStr);
                    // Max value is implied by Integer.parseInt
                    if (n < 0)
                        throw newException(ConnectBloxSessionErrorSort.CONFIGURATION,
                                           "Negative " + CONNECTBLOX_KEY + 
                                           ", " + n +
                                           ",in ConnectBlox configuration.");
                    return n;
                } catch (NumberFormatException e) {
                    throw newException(ConnectBloxSessionErrorSort.CONFIGURATION,
                                       "Field " + CONNECTBLOX_KEY + 
                                       ", \"" + portStr + "\"" +
                                       ", in ConnectBlox configuration is not a valid number.");                    
                }
            }
        }
                
        // Since no key found in config file use default
        return (admin ? CONNECTBLOX_ADMIN_PORT : CONNECTBLOX_REGULAR_PORT);
    }

    /**
     * Determines the host to connect to ConnectBlox service. The configuration
     * is currently not consulted and localhost is always used.
     * 
     * @param optConfig
     *            Optional configuration file
     * @param admin
     *            Determine to use the regular or admin host
     * @return Host to connect to ConnectBlox
     * @throws MyProtoBufSession.Exception
     */
    private static String getHost(Optional<Configuration> optConfig,
                                  boolean admin)
                throws MyProtoBufSession.Exception {
        assert (optConfig != null);

        // optConfig and admin are not consulted; the default host is always localhost.
        return "localhost";
    }
    
    /** 
     * Keep track of last backoff, in milliseconds. It is incremented each
     * time there is a connection error. Used to wait for connecting socket.
     */
    private static AtomicInteger _curBackoff = new AtomicInteger(0);
    
    /** Max time to wait for connecting socket (in milliseconds) */
    private final static int _maxBackoff = 5000;
    
    /**
     * Doubles from 1 ms and caps at _maxBackoff: 0→1, 1→2, …, 2048→4096, then 4096→5000, since
     * 8192 exceeds 5000, and it stays at 5000.
     */
    private static int getNewBackoff() {
        if (_curBackoff.get() == 0)
            return 1;
        else if (_curBackoff.get() * 2 > _maxBackoff)
            return _maxBackoff;
        else
            return _curBackoff.get() * 2;
    }
    
    /** Contains future response from server, and unique request guid. */
    public class ResponseFuture<RES extends Message> implements ListenableFuture<RES> {
        /** Future to be sent to caller. */
        private ListenableFuture<RES> _future;
        /** Request guid to be used for cancellation. */
        private String _reqUUID;
        
        /**
         * Create response future.
         * The request guid is used for cancellation purposes.
         * 
         * @param future    underlying response future.
         * @param reqUUID   Unique request identifier.
         */
        public ResponseFuture(ListenableFuture<RES> future, String reqUUID) {
            _future = future;
            _reqUUID = reqUUID;
        }
        
        /**
         * Sends a server-side abort only when the request carried a guid and interruption is
         * allowed. It always returns false and never cancels the wrapped future, so isCancelled()
         * and get() still follow the server's response or failure.
         */
        public boolean cancel(boolean mayInterruptIfRunning) {
            if (_reqUUID != null && mayInterruptIfRunning) 
                abortTask(_reqUUID);
            
            return false;
        }
        public void addListener(Runnable listener, Executor exec) {
            _future.addListener(listener, exec);
        }
        public boolean isCancelled() {
            return _future.isCancelled();
        }
        public boolean isDone() {
            return _future.isDone();
        }
        public RES get() throws InterruptedException, ExecutionException {
            return _future.get();
        }
        public RES get(long timeout, TimeUnit unit) 
            throws InterruptedException, ExecutionException, TimeoutException {
            return _future.get(timeout, unit);
        }
    }


    /** Host to connect to */
    private final String _host;
    private final boolean _admin;
    
    /**
     * Creates an instance of this class. This is a private function as this
     * class promotes the Factory pattern of construction so that exceptions may
     * be explicitly handled by the user of this class. Since this class is also
     * immutable, this is the only way to instantiate this object. All arguments
     * are assumed to be valid for an instance to be created.
     * 
     * @param socket
     *            Socket connected to the ConnectBlox service
     * @param builder
     *            A builder to create Response messages with
     * @param host
     *            Hostname to which we connect to ConnectBlox
     * @param admin
     *            True if admin socket
     * @throws MyProtoBufSession.Exception
     */
    private MyConnectBloxSession(Socket socket, Message.Builder builder, String host, boolean admin)
        throws MyProtoBufSession.Exception {
        // The base constructor already starts the response reader before _host and _admin are
        // assigned.
        super(socket, builder);

        assert (host != null) : "host argument is null";
        _admin = admin;
        _host = host;
    }

    /**
     * Creates an instance of this class, caling the private constructor. This is
     * a private function as this class promotes the Factory pattern of
     * construction so that exceptions may be explicitly handled by the user of
     * this class. Since this class is also immutable, this is the only way to
     * instantiate this object. All arguments are assumed to be valid for an
     * instance to be created.
     * 
     * @param builder
     *            A builder of this class
     * @param responseBuilder
     *            A builder to create Response messages with
     * @param admin
     *            is admin session
     * @return An instance of this class
     * @throws MyProtoBufSession.Exception
     */
    private static<REQ extends GeneratedMessage, RES extends GeneratedMessage> MyConnectBloxSession<REQ, RES>
    newInstance(Builder builder, Message.Builder responseBuilder, boolean admin)
        throws MyProtoBufSession.Exception {

        assert (builder != null);
        Optional<String> optHost = builder.getHost();
        Optional<Integer> optPort = builder.getPort();
        // Load configuration file to see if port is specified there
        Optional<Configuration> optConfig =
            Configurations.loadConfiguration(CONNECTBLOX_CONFIG_FILE);

        // Get either port supplied, or default
        int port = (optPort.isPresent() ?
                    optPort.get().intValue() :
                    getPort(optConfig, admin));

        // Get either host supplied, or default (localhost)
        String host = (optHost.isPresent() ?
                       optHost.get() :
                       getHost(optConfig, admin));
                       
        // Wait a bit to connect
        try {
            // Every connect attempt first waits the shared backoff, which is 0 ms after a success.
            // An interrupt during the wait ends the wait, and the thread's interrupt status is
            // restored.
            Thread.sleep(_curBackoff.get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
                       
        // Initialize a new socket
        Socket socket = new Socket();

        // InetSocketAddress resolves the name up front; an unresolved name makes connect() throw
        // UnknownHostException. No connect timeout is given.
        try {
            // Connect socket to server
            socket.connect(new InetSocketAddress(host, port));
            assert (socket.isConnected());
        } catch (UnknownHostException e) {
            throw newException(ConnectBloxSessionErrorSort.UNKNOWN_HOST,
                               e.getMessage());
        } catch (IOException e) {
            // Only refused or failed connections grow the backoff, and it is static, so the next
            // attempt from any thread waits longer.
            _curBackoff.set(getNewBackoff());
            throw newException(ConnectBloxSessionErrorSort.UNABLE_TO_CONNECT,
                               e.getMessage());
        }
        // Everything is good, reset _curBackoff to 0
        _curBackoff.set(0);
        // The connected socket is owned by the session from here on and is closed by close().
        return new MyConnectBloxSession<REQ, RES>(socket, responseBuilder, host, admin);
    }

    /**
     * Builder to create a MyConnectBloxSession.
     * 
     * @see MyConnectBloxSession
     */
    public static class Builder {

        /** Host to connect to */
        private Optional<String> _optHost;
        /** Port in host to send a request to */
        private Optional<Integer> _optPort;

        /**
         * Default constructor. Private access since this class promotes the
         * Factory pattern of construction so that exceptions may be explicitly
         * handled by the user of this class.
         */
        private Builder() {
            _optHost = Optional.empty();
            _optPort = Optional.empty();
        }

        /**
         * Returns a new instance of this builder which is required to issue a
         * call to {@link #build()}.
         * 
         * @return New instance of {@link Builder}
         */
        public static Builder newInstance() {
            return new Builder();
        }

        /**
         * Set host to connect to. If nothing is supplied localhost is used.
         * 
         * @param host
         *            Name or IP of host
         */
        public void setHost(String host) {
            assert (host != null);
            assert (host.length() > 0);
            _optHost = Optional.of(host);
        }

        /**
         * Returns the host to connect to previously set.
         * 
         * @return Optional host supplied
         */
        public Optional<String> getHost() {
            return _optHost;
        }

        /**
         * Set port at host to send a request to. If nothing is supplied the
         * port in the local config file, or the default port, is used.
         * 
         * @param port
         *            Port number of ConnectBlox service
         */
        public void setPort(int port) {
            // Checked only with assertions enabled; 0 and negative ports pass otherwise.
            assert (port > 0);
            _optPort = Optional.of(port);
        }
                
        /**
         * Returns the port at the host to connect to previously set.
         * 
         * @return Optional port value supplied
         */
        public Optional<Integer> getPort() {
            return _optPort;
        }
        
        /**
         * Set URI to connect to.
         * 
         * @param uri
         *            URI of the host and port to connect to
         */
        public void setURI(URI uri) {
            assert (uri != null);
            // The URI must carry a host. A missing host makes Optional.of throw
            // NullPointerException, and an undefined port (-1) falls back to the configured or
            // default port.
            _optHost = Optional.of(uri.getHost());
            _optPort = (uri.getPort() == -1 ? Optional.<Integer>empty() : Optional.of(uri.getPort()));
        }

        /**
         * Build an admin instance of this class with the supplied information.
         * 
         * @return Instance to enable two-way communication with ConnectBlox
         * @throws MyProtoBufSession.Exception
         */
        public MyConnectBloxSession<ConnectBlox.AdminRequest, ConnectBlox.AdminResponse> buildAdmin()
            throws MyProtoBufSession.Exception {
            // The response builder fixes which message type incoming payloads are parsed as.
            return MyConnectBloxSession.newInstance(this,
                                                    ConnectBlox.AdminResponse.newBuilder(),
                                                    true);
        }

        /**
         * Build an instance of this class with the supplied information.
         * 
         * @return Instance to enable two-way communication with ConnectBlox
         * @throws MyProtoBufSession.Exception
         */
        public MyConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> build()
            throws MyProtoBufSession.Exception {
            return MyConnectBloxSession.newInstance(this,
                                                    ConnectBlox.Response.newBuilder(),
                                                    false);
        }

        /**
         * Build an instance of this class (using the protobuf BloxCommand objects)
         * to communicate with ConnectBlox with the supplied information.
         *
         * @return Instance to enable two-way communication with ConnectBlox
         * @throws MyProtoBufSession.Exception
         */
        public MyConnectBloxSession<BloxCommand.Command, BloxCommand.CommandResponse> buildBloxCommand()
                throws com.dalbelix.connect.MyProtoBufSession.Exception {
            // Uses the regular, non-admin port and host.
            return MyConnectBloxSession.newInstance(this,
                                                    BloxCommand.CommandResponse.newBuilder(),
                                                    false);
        }

    } /* Builder */

    /** Abort a request running in the server.
     *  Sends a cancel request through ConnectBloxExecutors and waits for it.
     */
    private void abortTask(String reqGuid) {
        try {
            // The cancel goes out through ConnectBloxExecutors, not through this session's socket.
            ConnectBlox.Request.Builder builder = ConnectBlox.Request.newBuilder()
                .setCancelRequests(ConnectBlox.CancelRequests.newBuilder().addReqGuid(reqGuid).build());
            
            // Blocks the caller of cancel() until the cancel request completes. Its failure is
            // swallowed and an interruption is re-flagged, so cancel() always returns normally.
            ConnectBloxExecutors.execute().execute(builder).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            //do nothing.
        }
    }

    /** Getters */
    public String getHost() { return _host; }
    public boolean isAdmin() { return _admin; }

    /**
     * Sends a protobuf request generically (no matter if it's
     * admin command or not) to ConnectBlox and returns the server's
     * corresponding response.
     * 
     * @param request
     *            Request to be sent to ConnectBlox
     * @return Corresponding response to the supplied request
     * @throws MyProtoBufSession.Exception
     */
    @Override
    public ListenableFuture<RES>
    call(REQ request)
        throws MyProtoBufSession.Exception {

        assert (request != null) : "request argument is null";
        
        if (GlobalConfig.getLogConnectBlox()) {
            // Prints the whole message as text, which can be large; this runs only when the global
            // flag is set.
            HandlerUtils.logMessage (_logger, "connectblox request:", TextFormat.printToString (request));
        }
        
        // The base class returns a SettableFuture<RES>, so the cast holds.
        ListenableFuture<RES> future = (ListenableFuture<RES>) super.call (request); 
        Futures.addCallback (future, new FutureCallback<RES> () {
            public void onSuccess (RES result) {
                if (GlobalConfig.getLogConnectBlox()) {
                    HandlerUtils.logMessage (_logger, "connectblox response:", TextFormat.printToString (result));
                }
            }
            public void onFailure (Throwable t) {
                // Failures go to standard error whether or not ConnectBlox logging is enabled.
                t.printStackTrace();
            }
        });

        // Only ConnectBlox.Request has a guid for server-side cancellation. Admin and BloxCommand
        // requests get the plain future, and a Request without a guid gets a ResponseFuture whose
        // cancel() does nothing.
        if (request instanceof ConnectBlox.Request) {
            ConnectBlox.Request req = (ConnectBlox.Request)request;
            String reqGuid = (req.hasGuid()) ? req.getGuid() : null; 
            return new ResponseFuture<RES>(future, reqGuid);
        }
        else
            return future;
    }
}
