package com.dalbelix.connect;

import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.util.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * Provides two-way communication to a service. Requests are sent in the form of
 * protobuf messages serialized into byte streams so that the messages can be
 * delimited appropriately on the byte stream. Messages are delimited with a
 * prefix giving the size of the message then followed by the actual message.
 * There is an {@link #call} method that takes a REQ and returns a future RES.
 */
public class MyProtoBufSession<REQ extends Message, RES extends Message> {

    /** One hundred and twenty eight megabytes */
    public static int MAX_PROTOBUF_MESSAGE_SIZE = 128 * 1024 * 1024;
    private static final int _defaultTimeout = 20;
    /**
     * Reused for every response by the reader thread alone; close() sets it to null.
     */
    private Message.Builder _responseBuilder;

    /**
     * Enumerates types of error that can occur in this module and extends a
     * more generic list of errors encompassed by the inherited interface
     */
    public enum ProtoBufSessionErrorSort implements ErrorSort {
        SESSION_INACTIVE, // Connection to service not established
        INCOMPLETE_MESSAGE, // Not all bytes required for a message were read
        REQUEST_RESPONSE_MISMATCH,
        // Unexpected response received for request sent
        UNABLE_TO_SEND, // Message could not be sent to service
        UNABLE_TO_RECEIVE, // Response could not be received from service
        CORRUPT_MESSAGE, // Protobuf error while building result
        UNABLE_TO_CLOSE, // Connection to service could not be closed
        EMPTY_REQUEST // Request is not well-formed
    }

    /** Interface that groups all possible error types */
    public interface ErrorSort {
        /** Name of this error */
        public String name();
    }

    /**
     * Exception that contains an error sort and the message additionally
     * associated with that error
     * 
     * @see ErrorSort
     */
    public static class Exception extends java.lang.Exception {

        private static final long serialVersionUID = 1L;

        /** Error sort of this exception */
        private final ErrorSort _error;
        /** Describing error */
        private final String _message;

        /**
         * Constructs an instance of this class with a supplied error. <b>NOTE
         * </b> This has been deliberately made private to enforce the use of
         * the factory pattern to handle pre-conditions on this object
         * 
         * @param error
         *            An error for this exception
         */
        private Exception (ErrorSort error) {
            assert (error != null);
            _error = error;
            // Throwable's own message stays null here, but getMessage() is overridden to return
            // "".
            _message = "";
        }

        /**
         * Constructs an instance of this class with a supplied error and
         * message. <b>NOTE</b> This has been deliberately made private to
         * enforce the use of the factory pattern to handle pre-conditions on
         * this object
         * 
         * @param error
         *            An error for this exception
         * @param message
         *            A message for this exception
         */
        private Exception (ErrorSort error, String message) {
            super (message);
            assert (error != null) : "error argument is null";
            assert (message != null) : "message argument is null";
            _error = error;
            _message = message;
        }

        /** Returns the error sort of this exception */
        public ErrorSort errorSort() {
            return _error;
        }

        /** Returns the message associated with this exception */
        public @Override
        String getMessage() {
            return _message;
        }

        /** String representation of this object */
        public @Override
        String toString() {
            // For example "UNKNOWN_HOST: some text", or just "SESSION_INACTIVE" when the message
            // is empty.
            return _error.name() + (_message.length() > 0 ? ": " + _message : "");
        }

    } /* Exception */

    /**
     * Factory method to create an {@link Exception} with only an error given
     * 
     * @param error
     *            An error for this exception
     * @return New instance of {@link Exception}
     * @see Exception#Exception(ErrorSort)
     */
    protected static Exception newException (ErrorSort error) {
        assert (error != null);
        return new Exception (error);
    }

    /**
     * Factory method to create an {@link Exception} with an error and message
     * given
     * 
     * @param error
     *            An error for this exception
     * @param message
     *            A message for this exception
     * @return New instance of {@link Exception}
     * @see Exception#Exception(ErrorSort, String)
     */
    protected static Exception newException (ErrorSort error, String message) {
        assert (error != null);
        assert (message != null);
        return new Exception (error, message);
    }

    /** Socket connected to server running this service */
    private final Socket _socket;
    /** Input stream of socket used to read from service */
    private final InputStream _inStream;
    /** Output stream of socket used to write to service */
    private final OutputStream _outStream;
    
    /**
     * Starts at 1 and only advances under call()'s monitor. After Integer.MAX_VALUE requests it
     * wraps to negative ids.
     */
    private int _requestId;

    /**
     * Keep track of requests corresponding to responses.
     */
    private Map<Integer, SettableFuture<RES>> _outstandingRequests;
    
    /**
     * Count 1 means active. countDown() to 0 is permanent, so an inactive session cannot be
     * reused; extra countDown() calls have no effect.
     */
    private final CountDownLatch _active = new CountDownLatch(1);

    /**
     * Runs the long-lived reader loop plus one short task per response that completes its future.
     */
    private final ListeningExecutorService _executor = MoreExecutors.listeningDecorator(Executors
            .newCachedThreadPool (ThreadUtils.createFactory("LB Web ProtobufSession", true)));

    /**
     * Future of the long running, blocking task that reads all responses from
     * the stream.
     */
    private ListenableFuture<?> _responseReaderFuture;

    /**
     * Constructs an instance of this class. This is a protected function as
     * this class promotes the Factory pattern of construction so that
     * exceptions may be explicitly handled by the user of this class. All
     * arguments are assumed to be non-null for an instance to be created.
     * 
     * @param socket
     *            Socket connected to a service
     * @param builder
     *            A builder to create Response messages with
     * @throws Exception
     */
    protected MyProtoBufSession (final Socket socket, final Message.Builder builder)
            throws Exception {

        assert (socket != null) : "socket argument is null";
        assert (socket.isConnected()) : "socket is not connected";
        assert (builder != null) : "builder argument is null";

        /* Cache the response builder object for later calls. */
        _responseBuilder = builder;

        _socket = socket;

        try {
            _inStream = new BufferedInputStream (_socket.getInputStream());
            // Buffered, so call() must flush after each framed request or the bytes may never
            // leave.
            _outStream = new BufferedOutputStream (_socket.getOutputStream());
        } catch (IOException e) {
            // Rare error case when connection is immediately severed after
            // creation
            throw new Error ("FIX!!!!");
        }
        
        _requestId = 1;
        
        // Synchronized because the caller thread inserts, completion tasks remove, and the
        // reader's failure path iterates and clears.
        _outstandingRequests = Collections.<Integer,SettableFuture<RES>>
        		synchronizedMap(new HashMap<Integer,SettableFuture<RES>>());
        
		// The reader starts inside the constructor, before any subclass fields are set.
		launchResponseReaderThread ();
    }

    /**
     * Factory method to create this class.
     * 
     * @see MyProtoBufSession
     */
    public static MyProtoBufSession newInstance(Socket socket, GeneratedMessage.Builder<?> builder)
            throws Exception {

        assert (socket != null);
        assert (builder != null);
        return new MyProtoBufSession (socket, builder);
    }

    /**
     * Sends a protobuf request to ConnectBlox and returns immediately.
     * The responseFuture is completed by a separate thread which
     * continuously reads all responses from the input stream,
     * matching each up with its corresponding request.
     * 
     * Some notes:
     *    - More than one thread can submit requests to the server
     *      since it has access to the socket.
     *    - If an exception is thrown, the client class is responsible
     *      for logging the error.
     * 
     * @param request
     *        request to be sent to ConnectBlox
     * @return future to the protobuf type which bears the corresponding
     *               response
     * @throws Exception
     */
    public synchronized ListenableFuture<? extends RES>
    call(final REQ request) throws Exception
    {
        assert (request != null) : "request argument is null";
        if (!isActive())
            throw newException(ProtoBufSessionErrorSort.SESSION_INACTIVE);

        // Check to see if output message is enough to fill at least one byte.
        if (request.getSerializedSize() == 0) {
            throw newException(ProtoBufSessionErrorSort.EMPTY_REQUEST);
        }

        // Once the reader has stopped, no response can arrive, so the request is refused rather
        // than left pending forever.
        if (_responseReaderFuture.isDone()) {
            throw new Exception(ProtoBufSessionErrorSort.SESSION_INACTIVE,
                "Response reader thread encountered previous error during reading");
        }
        
        /* Obtain reqId and associated responseFuture */
        final int reqId = _requestId++;
        final SettableFuture<RES> responseFuture = SettableFuture.<RES>create();
        // Registered before writing, so a response arriving quickly still finds its future.
        _outstandingRequests.put(new Integer(reqId), responseFuture);
 
        // Same lock as close(). The reader thread may have marked the session inactive since the
        // first check, so activity is checked again.
        synchronized (_outStream) {
            if (!isActive())
                throw newException(ProtoBufSessionErrorSort.SESSION_INACTIVE);
            try {
                // Frame is a 4-byte big-endian id, a 4-byte big-endian size, then the payload. Id
                // 1 with a 10-byte body gives 00 00 00 01 00 00 00 0A followed by 10 bytes.
                _outStream.write(Ints.toByteArray(reqId));              
                _outStream.write(Ints.toByteArray(request.getSerializedSize()));
                request.writeTo(_outStream);
                _outStream.flush();
            } catch (IOException e) {
                // A failed write ends the session for every later call.
                _active.countDown();
                throw newException(ProtoBufSessionErrorSort.UNABLE_TO_SEND, e.getMessage());
            }             
        }            
        return responseFuture;
    }

    private int readResponseId() throws Exception, IOException {
        byte[] responseIdArray = new byte[4];

        // 0 bytes means the stream closed cleanly between frames; 1 to 3 bytes means a truncated
        // frame.
        int read = MyStreams.reliableRead(_inStream, responseIdArray);
        if (read == 0) {
            throw newException(
                ProtoBufSessionErrorSort.INCOMPLETE_MESSAGE,
                "Not able to read response id. " +
                  "This may indicate that the lb-server was shutdown.");
        }

        if (read < 4) {
            throw newException(ProtoBufSessionErrorSort.INCOMPLETE_MESSAGE,
                    "Only read " + read + " bytes of the response id.");
        }

        return Ints.fromByteArray(responseIdArray);
    }

    /**
     * Reads a protobuf response coming from the server.
     * @throws IOException 
     */
    private RES readResponse() throws Exception, IOException {
        
        try {
        	byte[] messageSizeBuffer = new byte[4];

        	// Reaching end of stream here reports "Only read 0 bytes".
        	int read = MyStreams.reliableRead(_inStream, messageSizeBuffer);
        	if (read < 4) {
        		throw newException(ProtoBufSessionErrorSort.INCOMPLETE_MESSAGE,
        				"Only read " + read + " bytes of the response payload size.");        		
        	}

        	/* Get payload size (in number of bytes) */
        	int messageSize = Ints.fromByteArray(messageSizeBuffer);

        	if (messageSize < 0) {
        		throw newException(ProtoBufSessionErrorSort.CORRUPT_MESSAGE,
        				"Message received has negative size " + messageSize + ".");
        	}

        	if (messageSize > MAX_PROTOBUF_MESSAGE_SIZE) {
        		throw newException(ProtoBufSessionErrorSort.UNABLE_TO_RECEIVE,
        				"Message received has " + messageSize + 
        				" bytes, which is larger than the maximum allowed and cannot be loaded into memory.");        		
        	}

        	// The limit keeps the parser within this frame so it cannot consume the next response
        	// id.
        	CodedInputStream responseStream = CodedInputStream.newInstance(ByteStreams.limit(
        			_inStream, messageSize));
        	// Limit reading to 128MB since the product of the raw bytes read could be much
        	// bigger
        	responseStream.setSizeLimit(MAX_PROTOBUF_MESSAGE_SIZE);

        	/* Clear builder, just in case something's hanging there */
        	_responseBuilder.clear();

        	/* Merge the coded stream to the builder and build protobuf message */
        	_responseBuilder.mergeFrom(responseStream);
        	return (RES) _responseBuilder.build();

        } catch (InvalidProtocolBufferException e) { 	
        	throw newException(ProtoBufSessionErrorSort.CORRUPT_MESSAGE, e.getMessage());		
        } finally {
        	// Runs on success and failure alike, so no partial state reaches the next response.
        	if (_responseBuilder != null) {
        		_responseBuilder.clear();
        	}
        }
    }
    
    /**
     * Each id completes at most once and is then removed. A repeated or unknown id throws
     * REQUEST_RESPONSE_MISMATCH inside the completion task.
     */
    private void updateResponseInFuture(int reqId, RES response) throws Exception {
        Integer boxedReqId = new Integer(reqId);
        SettableFuture<RES> responseFuture = _outstandingRequests.get(boxedReqId);
        
        if (responseFuture != null) {
            responseFuture.set(response);
            _outstandingRequests.remove(boxedReqId);
        } else {

            throw newException(ProtoBufSessionErrorSort.REQUEST_RESPONSE_MISMATCH,
                "Received response for unknown request: " + reqId);
        }
    }

    
    /**
     * Launch a thread to loop and read all responses while the session is active
     */
    
    public void launchResponseReaderThread()
    {
        
        Callable<Object> reader = new Callable<Object>() {
            public Object call() throws Exception {

                // The id must be read before the payload, matching the order call() writes them.
                while(isActive()) {
                    try {
                        final int resId = readResponseId();
                        final Message response = readResponse();
                        // Completion is handed to the executor so the reader can return to the
                        // stream while listeners run.
                        _executor.submit(new Callable<Object>() {
                            public Object call() throws Exception {
                                updateResponseInFuture(resId, (RES) response);
                                return null;
                            }
                        });
                        
                    } catch (IOException e) {
                        // Deactivate first so new calls are refused, then fail every pending
                        // future with UNABLE_TO_RECEIVE.
                        _active.countDown();
                        Exception transportException =
                        	newException(ProtoBufSessionErrorSort.UNABLE_TO_RECEIVE, e.getMessage());
                        responseReaderExceptionRaised(transportException);
                        // Rethrowing ends the loop and completes _responseReaderFuture
                        // exceptionally, which call() and hadResponseException() test.
                        throw transportException;
                    } catch (Exception e) {
                        responseReaderExceptionRaised(e);
                        _active.countDown();
                        throw e;
                    } catch (RuntimeException e) {
                        _active.countDown();
                        Exception corruptException = newException(
                            ProtoBufSessionErrorSort.CORRUPT_MESSAGE, String.valueOf(e.getMessage()));
                        responseReaderExceptionRaised(corruptException);
                        throw corruptException;
                    }
                }
                return null;
            }
        };
        
        _responseReaderFuture = _executor.submit(reader);
    }
    
    
    private void responseReaderExceptionRaised(Exception e) {
        /* Notify all outstanding requests of failure and unregister */
        synchronized (_outstandingRequests) {
        for (SettableFuture<RES> responseFuture: _outstandingRequests.values()) {
        	// Every pending request receives the same exception instance.
        	responseFuture.setException(e);
        }
        
        _outstandingRequests.clear();
        }
    }

    public boolean isActive() {
        return _active.getCount() > 0;
    }
    
    /**
     * false while the reader runs or after it returns normally; true when it ended by an exception
     * or the wait was interrupted.
     */
    public boolean hadResponseException() {
        if (_responseReaderFuture.isDone()) {
            try {
                _responseReaderFuture.get();
            } catch (ExecutionException ee) {
                return true;
            } catch (InterruptedException ee) {
                return true;
            } catch (CancellationException ce) {
                return false;
            }
       }
       return false;
    }
    
    /**
     * Close communication with the service instantiated with a socket.
     * 
     * @throws Exception
     */
    public synchronized void close(boolean mayInterruptIfRunning) throws Exception {
        // A second close() throws SESSION_INACTIVE.
        if (!isActive())
            throw newException(ProtoBufSessionErrorSort.SESSION_INACTIVE);

    	/* The synchronized block is necessary to make sure the close() doesn't
    	 * kill the streams while they're being used by the call() method.
    	 * We're using _outStream to lock since that's where call() writes requests
    	 * to.
    	 */
        synchronized(_outStream) {
            // Deactivated first so the reader loop stops at its next isActive() check.
            _active.countDown();

            /* Interrupt running threads */
            _responseReaderFuture.cancel(mayInterruptIfRunning);

            try {
                // Closing the socket unblocks the reader's pending read with an IOException, which
                // fails the outstanding futures.
                _socket.close();
                _executor.shutdown();
            } catch (IOException e) {
                throw newException(ProtoBufSessionErrorSort.UNABLE_TO_CLOSE,
                        e.getMessage());
            } finally {
            	_responseBuilder = null;
            }
        }
    }

} /* MyProtoBufSession */
