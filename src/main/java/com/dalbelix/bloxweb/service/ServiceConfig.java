/*
 * Wraps one service specification and turns it into a runnable service. initializeFromProto copies
 * parameters, disabled status and groups from the spec. The protocol and handler steps resolve
 * request/response protocols and descriptors and build the handler chain from the inside out: base
 * handler, then an AsyncHandler (or a failure handler), then an optional AuthorizationWrapper and
 * AuthenticationWrapper. The init status starts at UNINITIALIZED and is set once, to FAILED,
 * WARNING or SUCCESS. canInstall, isInitialized and stop read that status.
 */
package com.dalbelix.bloxweb.service;

import com.google.common.base.Joiner;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.Encoding;
import com.dalbelix.bloxweb.Handler;
import com.dalbelix.bloxweb.HandlerValidationException;
import com.dalbelix.bloxweb.InitializationFailedHandler;
import com.dalbelix.bloxweb.ProtoBufHandler;
import com.dalbelix.bloxweb.Protocol;
import com.dalbelix.bloxweb.Workspace;
import com.dalbelix.bloxweb.authentication.AuthenticationRealm;
import com.dalbelix.bloxweb.authentication.AuthenticationWrapper;
import com.dalbelix.bloxweb.authorization.AuthorizationWrapper;
import com.dalbelix.bloxweb.authorization.UserCache;
import com.dalbelix.bloxweb.handler.ServiceHandler;
import com.dalbelix.bloxweb.handler.WebSocketHandler;
import com.dalbelix.bloxweb.handler.async.AsyncHandler;
import com.dalbelix.bloxweb.handler.async.SyncMode;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class ServiceConfig {

	private static final Logger _logger = SystemDLogger
			.getLogger("ServiceConfig");

	/**
	 * Column widths used by toString so that listed services line up; rightPad only pads, so a
	 * longer prefix or workspace name is kept whole and shifts the later columns.
	 */
	private static int PREFIX_PADDING = 25;
	private static int METHOD_PADDING = 6;
	private static int WORKSPACE_PADDING = 25;

	/**
	 * Hosting workspace; it is empty only when the workspace-less constructor was used.
	 */
	private final Optional<Workspace> _ws;
	/**
	 * Workspace whose spec declared the service; it can differ from _ws when the spec names a host
	 * workspace.
	 */
	private final Optional<Workspace> _declaringWorkspace;
	protected final Specification.Service _service;
	private final ServiceContext _context;
	/**
	 * Filled from the spec's parameter list in initializeFromProto and exposed only through
	 * read-only views.
	 */
	protected final Map<String, String> _parameters = new ConcurrentHashMap<String, String>();

	/**
	 * Each protocol is set together with its descriptor by its private setter, so the pair stays
	 * consistent.
	 */
	private com.dalbelix.bloxweb.Protocol _requestProtocol;
	private Descriptors.Descriptor _requestDescriptor;
	private com.dalbelix.bloxweb.Protocol _responseProtocol;
	private Descriptors.Descriptor _responseDescriptor;

	/**
	 * Outermost handler of the chain built by initializeHandler; it stays null until that method
	 * completes.
	 */
	private ServiceHandler _handler;

	/**
	 * Sentinel for "not disabled"; any value of 0 or more stored in _disabledStatus marks the
	 * service as disabled.
	 */
	public static final int ENABLED = -1;
	private int _disabledStatus = ENABLED;

	private Collection<String> _groups;
	/**
	 * Group name used when the spec lists no groups, so getGroupNames is never empty.
	 */
	public static final String NO_GROUP = "lb:web:no-group";

	public enum InitStatus {
		/**
		 * Service has not yet attempted initialization.
		 */
		UNINITIALIZED,

		/**
		 * Service failed initialization, and should not be installed in the
		 * router under any circumstance.
		 */
		FAILED,

		/**
		 * Service has a non-fatal problem in its configuration.
		 */
		WARNING,

		/**
		 * Service initialized successfully
		 */
		SUCCESS
	}

	private InitStatus _initStatus = InitStatus.UNINITIALIZED;

	private String _statusMessage = null;

	/**
	 * Protocols by name, kept so that a lazy service can resolve its protocols later in
	 * ensureInitialized; it is null in the workspace-less constructor.
	 */
	private final Map<String, com.dalbelix.bloxweb.Protocol> _protos;
	
	public static ServiceConfig newInstance(ServiceContext context, Workspace ws,
			Specification.Service service, Map<String, Protocol> protos) {

		// A prefix such as "a,b" or "x:y" is rejected before any object is built.
		if (service.getPrefix().contains(":")
				|| service.getPrefix().contains(",")) {
			throw new RuntimeException(
					"Service defined with invalid prefix (contains ':' or ','): "
							+ service.getPrefix());
		}

		// A spec with no transfer protocol or with the HTTP flag set yields the same
		// ServiceConfig; any other transfer protocol throws.
		if (service.hasTransferProtocol()) {
			if (service.getTransferProtocol().getHttp() == true) {
				return new ServiceConfig(context, ws, service, protos);
			} else {
				throw new RuntimeException(
						"Unhandled protocol type for service with prefix: "
								+ service.getPrefix());
			}
		} 

		return new ServiceConfig(context, ws, service, protos);
	}

	protected ServiceConfig(ServiceContext context, Workspace declaringWs,
			Specification.Service service, Map<String, com.dalbelix.bloxweb.Protocol> protos) {
		_service = service;
		_declaringWorkspace = Optional.ofNullable(declaringWs);
		// A host workspace in the spec takes precedence over the declaring one; with no host
		// workspace and a null declaringWs, Optional.of throws NullPointerException.
		_ws = Optional.of(_service.hasHostWorkspace() ? new Workspace(_service.getHostWorkspace()) : declaringWs);
		_context = context;
		_protos = protos;

		// Parameters, groups and disabled status are loaded first because handler init receives
		// this object and may read them.
		initializeFromProto();
		// Lazy services stay UNINITIALIZED here; callers must call ensureInitialized before using
		// their handler or descriptors.
		if (!service.getLazy()) {
			ensureInitialized();
		}
	}

	/**
	 * Runs protocol and handler setup at most once: any status other than UNINITIALIZED, FAILED
	 * included, counts as initialized, so a failed service is not retried.
	 */
	public ServiceConfig ensureInitialized() {
		if (!isInitialized()) {
			try {
				initializeProtocols(_protos);
				initializeHandler(_context);
			} catch (Exception e) {
				// Any exception, such as a protocol name missing from the map, turns into FAILED
				// with the exception's message instead of propagating.
				_logger.error(
						"Service specification problem while loading service '"
								+ _service.getPrefix() + "' in workspace '"
								+ _ws.get().getName()
								+ "'. Skipping this service.", e);

				// the service won't be useable from the router or installer at
				// all
				setInitStatus(InitStatus.FAILED, e.getMessage());
			}
		}

		return this;
	}

	/**
	 * Builds a service with no workspace that uses one protocol for both request and response and
	 * initializes at once; exceptions from handler setup are not caught here.
	 */
	public ServiceConfig(
			ServiceContext context,
			Specification.Service service,
			com.dalbelix.bloxweb.Protocol protocol) {
		// service config outside of any workspace
		_ws = Optional.empty();
		_declaringWorkspace = Optional.empty();

		// here we shouldn't alter the given service
		_service = service;

		_context = context;
		// With a null map, initializeProtocols returns at once, so the protocols set below are
		// never replaced by a name lookup.
		_protos = null;

		initializeFromProto();
		setRequestProtocol(protocol);
		setResponseProtocol(protocol);
		initializeHandler(context);
	}

	@Override
	public String toString() {
		// For example, method "get" and prefix "/users" render as "GET" padded to 6 characters, a
		// space, the prefix padded to 25, " on ", and the workspace name.
		return StringUtils.rightPad(getHttpMethod(), METHOD_PADDING)
				+ " "
				+ StringUtils.rightPad(getPrefix(), PREFIX_PADDING)
				+ " on "
				+ StringUtils.rightPad(getWorkspaceString(), WORKSPACE_PADDING);
	}

	/**
	 * Looks up only the protocols the spec names; getProtocol throws for a missing name, and a
	 * null map leaves both protocols as they were.
	 */
	public void initializeProtocols(Map<String, Protocol> proto2desc) {
		if (proto2desc == null) {
			return;
		}

		if (hasRequestProtocol()) {
			setRequestProtocol(getProtocol(getPrefix(), //
					proto2desc, //
					getRequestProtocolName()));
		}

		if (hasResponseProtocol()) {
			setResponseProtocol(getProtocol(getPrefix(), //
					proto2desc, //
					getResponseProtocolName()));
		}
	}

	private void initializeHandler(ServiceContext context) {
		// A spec without a handler falls back to the "default-protobuf" handler id; the same id
		// selects the handler config for every wrapper below.
		String handlerId = hasNonDefaultHandler() ? getHandlerId() : "default-protobuf";
		ServiceHandler tmpHandler = context.getHandlerMap().newInstance(handlerId);
		try {
			tmpHandler.init(context.getHandlerMap().getConfig(handlerId), this);

			// In a static workspace, a ProtoBufHandler's own descriptor sets override the
			// protocols resolved from the map; a null descriptor set keeps the earlier protocol.
			if (_ws.isPresent() && _ws.get().isStatic()) {
				if (tmpHandler instanceof ProtoBufHandler) {
					ProtoBufHandler pbHandler = (ProtoBufHandler) tmpHandler;
					DescriptorProtos.FileDescriptorSet requestProto = pbHandler
							.getRequestProtocolDescriptor();
					DescriptorProtos.FileDescriptorSet responseProto = pbHandler
							.getResponseProtocolDescriptor();

					if (requestProto != null)
						setRequestProtocol(new Protocol(
								getRequestProtocolName(), requestProto));

					if (responseProto != null)
						setResponseProtocol(new Protocol(
								getResponseProtocolName(), responseProto));
				}
			}

		} catch (HandlerValidationException e) {
			_logger.error("Service specification problem while loading service '"
					+ getPrefix()
					+ "' in workspace '"
					+ getWorkspaceString()
					+ "'. Service replaced with an InitializationFailedHandler.",
					e);

			// the service can be installed, but will only respond with an error
			// message
			setInitStatus(InitStatus.WARNING,
					"Service replaced with an InitializationFailedHandler");
			// The failed handler replaces the base handler but still passes through the async and
			// authentication wrapping below.
			tmpHandler = new InitializationFailedHandler(e.getMessage(),
					e.getContentType());
			tmpHandler.init(context.getHandlerMap().getConfig(handlerId), this);
		}

		// getSyncMode returns null on a sync-mode conflict; in that case everything built so far
		// is discarded for a failure handler that is not wrapped in an AsyncHandler.
		if (getSyncMode() != null) {
			tmpHandler = new AsyncHandler(tmpHandler, getSyncMode(), _context.getAsyncResponseCache());
			tmpHandler.init(context.getHandlerMap().getConfig(handlerId), this);
		} else {
			_logger.error("Error configuring AsyncHandler for service '"
					+ getPrefix()
					+ "' in workspace '"
					+ getWorkspaceString()
					+ "'. Service replaced with an InitializationFailedHandler.");
			setInitStatus(InitStatus.WARNING,
					"Service replaced with an InitializationFailedHandler");
			tmpHandler = new InitializationFailedHandler("Service not loaded because of conflicting sync methods declared.");
			tmpHandler.init(context.getHandlerMap().getConfig(handlerId), this);
		}

		// When an authenticator is named, the realm must resolve, or the whole chain is replaced
		// by a failure handler without any authentication wrapper.
		if (hasAuthenticator()) {
			AuthenticationRealm realm = _context.getAuthenticationProvider()
					.getRealm(getAuthenticator());
			if (realm == null) {
				_logger.error("Could not load realm '"
						+ getAuthenticator()
						+ "' while loading service '"
						+ getPrefix()
						+ "' in workspace '"
						+ getWorkspaceString()
						+ "'. Service replaced with an InitializationFailedHandler.");
				setInitStatus(InitStatus.WARNING,
						"Service replaced with an InitializationFailedHandler");
				tmpHandler = new InitializationFailedHandler(
						"Service not loaded because invalid realm was specified.");
				tmpHandler.init(context.getHandlerMap().getConfig(handlerId),
						this);
			} else {
				// Authorization is added only when the spec names an operation and the realm
				// provides a user cache; it sits inside the authentication wrapper, so
				// authentication wraps it.
				if(hasOperation()){
					UserCache userCache = _context.getUserCache(realm);
					if(userCache != null){
						tmpHandler = new AuthorizationWrapper(tmpHandler, userCache, _context.getAuthorizationCache(realm));
						tmpHandler.init(context.getHandlerMap().getConfig(handlerId),
								this);
					} else {
						_logger.warn("Service: " + toString() + " is not running with authorization. "
								+ "The authorization realm for this service: '"+
								realm.getRealmName() + "' does not support authorization. "+
								"Currently only realms using the credentials "
								+ "service support authorization.");
					}
				}
				// Cookie flags come from the shared authentication provider, so every service that
				// uses that provider gets the same secure and HttpOnly settings.
				tmpHandler = new AuthenticationWrapper(tmpHandler, realm, _context
						.getAuthenticationProvider().isSecureCookies(),
						_context.getAuthenticationProvider().isHttpOnlyCookies());
				tmpHandler.init(context.getHandlerMap().getConfig(handlerId),
						this);
			}
		}

		setHandler(tmpHandler);

		// Only a run that recorded no WARNING ends in SUCCESS; a warning status from an earlier
		// step is kept.
		if (_initStatus == InitStatus.UNINITIALIZED) {
			setSuccess();
		}
	}

	/**
	 * The method determines the SyncMode to be used for the service by analysing
	 * the handler config and the service spec. 
	 * If the handler requires a strict sync mode and the service spec declares a
	 * different one, null is returned and the service is replaced with an
	 * InitializationFailedHandler.
	 * 
	 * If the handler sync mode is not strict, the service spec sync mode is used;
	 * when the service spec declares none, the handler sync mode is used.
	 */
	public SyncMode getSyncMode() {

		// Example: handler config "strict_async" and a spec with no sync mode gives a service mode
		// that falls back to the handler's, so both match and STRICT_ASYNC is returned; the same
		// handler with a spec naming any other mode returns null.
		SyncMode handlerSyncMode = getHandlerSyncMode();
		SyncMode serviceSyncMode = getServiceSyncMode();

		if (handlerSyncMode == SyncMode.STRICT_SYNC || (handlerSyncMode == SyncMode.STRICT_ASYNC)) {
			// the handler demands a strict sync mode; on a conflict with the
			// service, return null to signal the caller that we should abort
			return (serviceSyncMode != handlerSyncMode) ? null : handlerSyncMode;
			
		}

		return serviceSyncMode;
	}
	
	private SyncMode getHandlerSyncMode() {
		// A handler config without a "syncmode" key counts as "strict_sync".
		return SyncMode.find(_context.getHandlerMap().getConfig(hasNonDefaultHandler() ? getHandlerId() : "default-protobuf").getString("syncmode", "strict_sync"));
	}

	private SyncMode getServiceSyncMode() {
		SyncMode syncMode = SyncMode.find(_service.getSyncMode());
		
		// A spec value that SyncMode.find cannot map, or an unset one, falls back to the handler's
		// mode.
		if(syncMode == null) {
			syncMode = getHandlerSyncMode();
		}
		
		return syncMode;
	}

	/**
	 * Returns a new DynamicMessage builder on each call; it is null until a request protocol and
	 * descriptor have been set.
	 */
	public Message.Builder getRequestBuilder() {
		if (_requestDescriptor == null)
			return null;
		return DynamicMessage.newBuilder(_requestDescriptor);
	}

	public Message.Builder getResponseBuilder() {
		if (_responseDescriptor == null)
			return null;
		return DynamicMessage.newBuilder(_responseDescriptor);
	}

	private com.dalbelix.bloxweb.Protocol getProtocol(
			String serviceUrl,
			Map<String, com.dalbelix.bloxweb.Protocol> proto2desc, String name) {
		// The lookup is by protocol name only; a missing entry throws a RuntimeException naming
		// the service through toString.
		com.dalbelix.bloxweb.Protocol protocol = proto2desc.get(name);
		if (protocol == null)
			throw new RuntimeException("protocol '" + name
					+ "' for service '" + toString()
					+ "' is not available in the workspace.");
		return protocol;
	}

	public boolean hasDescription() {
		return _service.hasDescription();
	}

	public String getDescription() {
		return _service.getDescription();
	}

	
	public ServiceContext getContext() {
		return _context;
	}

	public ServiceHandler getHandler() {
		return _handler;
	}

	public WebSocketHandler getHandlerAsWebSocketHandler() {
		// Plain cast: a handler that is not a WebSocketHandler causes a ClassCastException, and a
		// null handler is returned as null.
		return (WebSocketHandler) _handler;
	}

	public Handler getHandlerAsServletHandler() {
		return (Handler) _handler;
	}

	private void setHandler(ServiceHandler handler) {
		_handler = handler;
	}

	

	public String getHandlerId() {
		return _service.getHandler();
	}

	public boolean hasNonDefaultHandler() {
		return _service.hasHandler();
	}

	public List<String> getBlockNames() {
		return _service.getBlockNameList();
	}

	public boolean hasBlockName() {
		return _service.getBlockNameCount() > 0;
	}

	public List<String> getAfterFixpointBlockNames() {
		return _service.getAfterFixpointBlockNameList();
	}

	public boolean hasAfterFixpointBlockName() {
		return _service.getAfterFixpointBlockNameCount() > 0;
	}

	public String getPrefix() {
		return _service.getPrefix();
	}

	public String getRequestMessage() {
		return _service.getRequestMessage();
	}

	public boolean hasRequestProtocol() {
		return _service.hasRequestProtocol();
	}

	public String getRequestProtocolName() {
		return _service.getRequestProtocol();
	}

	public com.dalbelix.bloxweb.Protocol getRequestProtocol() {
		return _requestProtocol;
	}

	private void setRequestProtocol(com.dalbelix.bloxweb.Protocol protocol) {
		_requestProtocol = protocol;
		// The descriptor is taken from the new protocol for the spec's request message name, so
		// the protocol must not be null.
		_requestDescriptor = _requestProtocol.getDescriptor(getRequestMessage());
	}
	
	public Descriptors.Descriptor getRequestDescriptor() {
		return _requestDescriptor;
	}

	// convert the protobuf spec Encoding to the Encoding in bloxweb
	private static Encoding convertEncoding(Specification.Encoding encoding) {

		// Maps each spec encoding one to one; any other constant throws IllegalArgumentException.
		switch(encoding){
		case NONE:
			return Encoding.NONE;
		case BINARY:
			return Encoding.BINARY;
		case JSON:
			return Encoding.JSON;
		case AUTO:
			return Encoding.AUTO;
		default:
			throw new IllegalArgumentException(
					"Unrecognized encoding: " + encoding);

		}
	}

	public Encoding getRequestEncoding() {
		return convertEncoding(_service.getRequestEncoding());
	}

	public String getAuthenticator() {
		return _service.getAuthenticator();
	}

	public boolean hasAuthenticator() {
		return _service.hasAuthenticator();
	}

	public boolean isReadOnly() {
		// True only when the readonly field is present and set to true.
		return _service.hasReadonly() && _service.getReadonly();
	}

	public boolean isExclusive() {
		return hasExclusive() && getExclusive();
	}

	public boolean getExclusive() {
		return _service.getExclusive();
	}

	public boolean hasExclusive() {
		return _service.hasExclusive();
	}

	public String getResponseMessage() {
		return _service.getResponseMessage();
	}

	public boolean hasResponseProtocol() {
		return _service.hasResponseProtocol();
	}
	
	public String getResponseProtocolName() {
		return _service.getResponseProtocol();
	}
	
	public boolean hasOperation() {
		return _service.hasOperation();
	}
	
	public String getOperation() {
		return _service.getOperation();
	}

	public com.dalbelix.bloxweb.Protocol getResponseProtocol() {
		return _responseProtocol;
	}

	private void setResponseProtocol(com.dalbelix.bloxweb.Protocol protocol) {
		_responseProtocol = protocol;
		_responseDescriptor = _responseProtocol.getDescriptor(getResponseMessage());
	}
	
	public Descriptors.Descriptor getResponseDescriptor() {
		return _responseDescriptor;
	}

	public Encoding getResponseEncoding() {
		return convertEncoding(_service.getResponseEncoding());
	}

	public String getFileBindingName() {
		return _service.getFileBinding();
	}

	public boolean requiresStatusService() {
		return this._service.hasStatusService();
	}

	public String getPrimaryStatusQueue() {
		// The assertion is checked only when assertions are enabled; otherwise an unset status
		// service yields the protobuf default sub-message and its default field values.
		assert this.requiresStatusService();
		return this._service.getStatusService().getPrimaryQueueName();
	}

	public List<String> getBackupStatusQueues() {
		assert this.requiresStatusService();
		return this._service.getStatusService().getBackupQueueNameList();
	}

	public String getStatusQueueAccessKey() {
		assert this.requiresStatusService();
		return this._service.getStatusService().getAccessKey();
	}

	public String getStatusQueueSecretKey() {
		assert this.requiresStatusService();
		return this._service.getStatusService().getSecretKey();
	}
	
	/**
	 * Example result: the toString columns, " with " plus the workspace name, " on group
	 * lb:web:no-group" for a service with no groups, then " using queue: " and the value when an
	 * AdmissionQueue parameter exists.
	 */
	public String getServiceDescriptionString() {
		StringBuilder descBuilder = new StringBuilder(toString());
		descBuilder.append(" with ");
		descBuilder.append(getWorkspaceString());
		descBuilder.append(" on group ").append(Joiner.on(',').join(getGroupNames()));
		
		if (hasParameterKey("AdmissionQueue")) {
			descBuilder
					.append(" using queue: ")
					.append(getParameterValue("AdmissionQueue"));
		}
		return descBuilder.toString();
	}
	
	public boolean hasProxyTarget() {
		// An unset handler config or proxy yields protobuf default instances, so this returns
		// false instead of failing.
		return _service.getHandlerConfig().getProxy().hasTarget();
	}
	
	public String getProxyTarget() {
		return _service.getHandlerConfig().getProxy().getTarget();
	}
	
	public boolean hasProxyHost() {
		return _service.getHandlerConfig().getProxy().hasHost();
	}
	
	public String getProxyHost() {
		return _service.getHandlerConfig().getProxy().getHost();
	}
	
	public boolean hasProxyPrefix() {
		return _service.getHandlerConfig().getProxy().hasPrefix();
	}
	
	public String getProxyPrefix() {
		return _service.getHandlerConfig().getProxy().getPrefix();
	}
	
	public boolean requiresSQSS3Proxy() {
		return this._service.getHandlerConfig().hasSqsS3Proxy();
	}
	
	public String getSQSS3ProxyRequestQueue() {
		// As with the status service getters, the assertion guards only when assertions are
		// enabled.
		assert this.requiresSQSS3Proxy();
		return _service.getHandlerConfig().getSqsS3Proxy().getRequestQueue();
	}
	
	public String getSQSS3ProxyResponseQueue() {
		assert this.requiresSQSS3Proxy();
		return _service.getHandlerConfig().getSqsS3Proxy().getResponseQueue();
	}
	
	public String getSQSS3ProxyBucket() {
		assert this.requiresSQSS3Proxy();
		return _service.getHandlerConfig().getSqsS3Proxy().getBucket();
	}
	
	public String getSQSS3ProxyEncKeyName() {
		assert this.requiresSQSS3Proxy();
		return _service.getHandlerConfig().getSqsS3Proxy().getEncKeyName();
	}
	
	public Specification.Service getProtoServiceConfig() {
		return _service;
	}
	
	public final boolean hasWorkspace() {
		return _ws.isPresent();
	}
	
	/**
	 * @return the Workspace declaring this service; this is not necessarily the
	 * same as the workspace used to host the service
	 */
	public final Optional<Workspace> getDeclaringWorkspace() {
		return _declaringWorkspace;
	}

	/**
	 * Returns the Workspace hosting the service.
	 * 
	 * @return the Workspace hosting this service
	 */
	public final Optional<Workspace> getWorkspace() {
		return getHostWorkspace();
	}

	/**
	 * @return the Workspace hosting this service (which may be different from the
	 * Workspace declaring this service if a host workspace is specified)
	 */
	public final Optional<Workspace> getHostWorkspace() {
		return _ws;
	}

	public String getWorkspaceString() {
		// "no workspace" is shown in logs and descriptions for the workspace-less constructor.
		return _ws.isPresent() ? _ws.get().getName() : "no workspace";
	}

	private final void initializeFromProto() {
		// Parameters are put in spec order, so when a key repeats, the later value wins.
		for (Specification.ServiceParameter sp : _service.getParameterList()) {
			_parameters.put(sp.getKey(), sp.getValue());
		}

		if (_service.hasDisabledStatus()) {
			// Ints.checkedCast throws IllegalArgumentException if the spec's disabled status does
			// not fit in an int.
			_disabledStatus = Ints.checkedCast(_service.getDisabledStatus());
		}


		if (_service.getGroupCount() == 0) {
			// An immutable single-element set, so even an ungrouped service belongs to exactly one
			// group.
			_groups = Collections.singleton(NO_GROUP);
		} else {
			_groups = _service.getGroupList();
		}
	}
	
	
	public final Set<String> getParameterKeys(){
		// A read-only view backed by the live map, not a snapshot.
		return Collections.unmodifiableSet(_parameters.keySet());
	}

	public final boolean hasParameterKey(String paramName) {
		return _parameters.containsKey(paramName);
	}

	public final String getParameterValue(String paramName) {
		return _parameters.get(paramName);
	}

	public final Map<String, String> getParameters() {
		return Collections.unmodifiableMap(_parameters);
	}

	/**
	 * Get the names of all groups that this service belongs to.
	 * 
	 * @return an immutable collection of all group names
	 */
	public Collection<String> getGroupNames() {
		return _groups;
	}

	public final void stop() {
		// the handler can be null if we prevent the service handler to be started
		// for instance if the service failed to initialize
		if (isInitialized() && _handler != null) {
			_handler.stop();
		}
	}

	public final int getDisabledStatus() {
		return _disabledStatus;
	}

	public final boolean hasDisabledStatus() {
		return (_disabledStatus != ENABLED);
	}

	public final void setDisabledStatus(int status) {
		// Only values of -1 or more are accepted; passing -1 has the same effect as setEnabled,
		// and for example -2 throws IllegalArgumentException.
		if (status < ENABLED) {
			throw new IllegalArgumentException("");
		}

		this._disabledStatus = status;
	}

	public final void setEnabled() {
		this._disabledStatus = ENABLED;
	}

	private ServiceConfig setSuccess() {
		_initStatus = InitStatus.SUCCESS;

		return this;
	}

	/**
	 * Records only FAILED or WARNING, and only from UNINITIALIZED; these rules are checked by
	 * assertions, so with assertions disabled a later call overwrites the earlier status and
	 * message.
	 */
	public final ServiceConfig setInitStatus(InitStatus status, String statusMessage) {
		assert (status != InitStatus.UNINITIALIZED);
		assert (status != InitStatus.SUCCESS);

		assert (_initStatus == InitStatus.UNINITIALIZED);

		_initStatus = status;

		_statusMessage = statusMessage;
		
		return this;
	}

	public final InitStatus getInitStatus() {
		return _initStatus;
	}

	public final boolean failedInitialization() {
		return (_initStatus == InitStatus.FAILED);
	}

	public final boolean isInitialized() {
		return (_initStatus != InitStatus.UNINITIALIZED);
	}

	public final String getStatusMessage() {
		return _statusMessage;
	}

	public boolean canInstall() {
		// True for UNINITIALIZED, WARNING and SUCCESS; only FAILED blocks installation.
		return (_initStatus != InitStatus.FAILED);
	}

	public String getHttpMethod() {
		// The spec's method is upper-cased, so "post" becomes "POST".
		return _service.getHttpMethod().toUpperCase();
	}

	public boolean ignoreAuthenticationRequirement() {
		// An unset field counts as false, so authentication requirements apply unless the spec
		// turns them off.
		if (_service.hasIgnoreAuthenticationRequirement()) {
			return _service.getIgnoreAuthenticationRequirement();
		} else {
			return false;
		}
	}
	
	public static Ordering<ServiceConfig> getOrderingByPrefix() {
		// Orders services by plain String.compareTo on their prefixes, for example "/a/b" before
		// "/b".
		return new Ordering<ServiceConfig>() {

			@Override
			public int compare(ServiceConfig left, ServiceConfig right) {
				return left.getPrefix().compareTo(right.getPrefix());
			}
		};
	}
}
