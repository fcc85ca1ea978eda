package com.dalbelix.bloxweb.service;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.dalbelix.bloxweb.BloxWebServerEndpoint;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.DirectHandlerExecutor;
import com.dalbelix.bloxweb.HandlerExecutor;
import com.dalbelix.bloxweb.HandlerMap;
import com.dalbelix.bloxweb.PredicateInfoCache;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.authentication.AuthenticationProvider;
import com.dalbelix.bloxweb.authentication.AuthenticationRealm;
import com.dalbelix.bloxweb.authentication.ContextStore;
import com.dalbelix.bloxweb.authorization.AuthorizationCache;
import com.dalbelix.bloxweb.authorization.CredentialsAuthorizationCache;
import com.dalbelix.bloxweb.authorization.CredentialsUserCache;
import com.dalbelix.bloxweb.authorization.UserCache;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.delim.DelimitedFile.FileBinding;
import com.dalbelix.bloxweb.handler.async.AsyncResponseCache;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.connect.ConnectBlox.Request;
import com.dalbelix.connect.ConnectBlox.Response;
import com.dalbelix.connect.ConnectBlox.Transaction;
import com.dalbelix.s3lib.AmazonS3ClientForGCS;
import com.dalbelix.s3lib.CloudStoreClient;
import com.dalbelix.s3lib.DirectoryKeyProvider;
import com.dalbelix.s3lib.GCSClient;
import com.dalbelix.s3lib.GCSClientBuilder;
import com.dalbelix.s3lib.S3Client;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.eclipse.jetty.io.EndPoint;

/**
 * This class contains access to the BloxWeb service context, consisting of the
 * main configuration, service map, and file binding caches, containing all
 * static configuration information and runtime caches.
 */
public class ServiceContext
{
    private final Logger _logger;
    private final ConfigFiles _configFiles;
    private final HandlerMap _handlerMap;
    private final ServiceMap _services;
    private AuthenticationProvider _provider;
    private S3Client _s3client;
    private GCSClient _gsclient;

    private ServiceMapScanner _serviceScanner;

    /**
     * Copy-on-write, so iterating the returned set sees a snapshot while endpoints are registered
     * or removed.
     */
    private final Set<BloxWebServerEndpoint> _endpoints =
        Sets.newCopyOnWriteArraySet();

    private final Map<Integer, BloxWebServerEndpoint> _endpointsByPort =
        Maps.newConcurrentMap();

    private final Map<String, BloxWebServerEndpoint> _endpointsById =
        Maps.newConcurrentMap();

    private final ConcurrentMap<String, HandlerExecutor> _handlerExecutorMap =
        Maps.newConcurrentMap();

    // Cache containing a UserCache for each authenticated realm.
    private final Map<String, UserCache> _userCacheMap =
        new ConcurrentHashMap<String, UserCache>();

    // Cache containing an AuthorizationCache for each authenticated realm.
    private final Map<String, AuthorizationCache> _authorizationCacheMap =
        new ConcurrentHashMap<String, AuthorizationCache>();

    /**
     * Two-level cache: workspace name to that workspace's binding cache. At most 1000 workspaces
     * are held, each with at most 10000 bindings.
     */
    private final LoadingCache<String, LoadingCache<String, FileBinding>>
        _fileBindingCache;

    // the lifetime of the predicate info cache is that of the service context,
    // it may be cleaned/cleared when services or workspaces get changed
    private final Map<String, PredicateInfoCache> _predicateInfoCache;

    private final AsyncResponseCache _asyncReponseCache;

    // map workspace name -> static workspace config section
    private final Map<String, ConfigMap> _staticWorkspaces;

    private final CorsRules _corsRules;

    public ServiceContext(Logger logger, ConfigFiles files)
    {
        _services = new ServiceMap();

        _fileBindingCache =
            CacheBuilder.newBuilder().maximumSize(1000)
                    .build(new WorkspaceFileBindingLoader());
        _predicateInfoCache = Maps.newHashMap();
        _staticWorkspaces = Maps.newHashMap();
        _corsRules = new CorsRules();

        _logger = logger;
        _configFiles = files;
        _handlerMap = new HandlerMap(_configFiles);

        _asyncReponseCache =
            new AsyncResponseCache(_configFiles.getMainConfig());
    }

    /**
     * Initialize the service context from the main configuration: handlers,
     * authentication, static workspaces, the service scanner, storage clients
     * and admission control.
     * 
     * @throws Exception
     */
    public void init()
        throws
        Exception
    {
        // The handler map is loaded before any other init step.
        _handlerMap.loadMain();
        Config config = _configFiles.getMainConfig();
        _provider = new AuthenticationProvider(new ContextStore(config, _logger), config);
        loadStaticWorkspaces();

        int scanningThreads = config.getIntError("service_scanning_threads");
        _serviceScanner = new ServiceMapScanner(scanningThreads);

        initS3Client();
        initGSClient();
        initAdmissionControl();
    }

    /**
     * @return the authentication provider
     */
    public AuthenticationProvider getAuthenticationProvider()
    {
        return _provider;
    }

    /**
     * @return a shared instance of the S3compliant S3Client
     */
    public S3Client getS3Client()
    {
        return _s3client;
    }

    /**
     * @return the shared cloud storage client for the scheme ("s3" or "gs")
     */
    public CloudStoreClient getCSClientFromScheme(String scheme)
    {
        // A null scheme throws NullPointerException from the string switch, not
        // IllegalArgumentException.
        switch (scheme)
        {
            case "s3":
                return _s3client;
            case "gs":
                return _gsclient;
            default:
                throw new IllegalArgumentException(
                    "Invalid storage service scheme");
        }
    }

    /**
     * @return the map of active services
     */
    public ServiceMap getServiceMap()
    {
        return _services;
    }

    /**
     * @return the handler map
     */
    public HandlerMap getHandlerMap()
    {
        return _handlerMap;
    }

    /**
     * @return a map of configured Admission Control queues
     */
    public Map<String, HandlerExecutor> getHandlerExecutorMap()
    {
        return _handlerExecutorMap;
    }

    /**
     * @return the set of managed static workspace names from the main
     *         configuration
     */
    public Set<String> getStaticWorkspaceNames()
    {
        return _staticWorkspaces.keySet();
    }

    /**
     * @param workspace
     *            a workspace name
     * @return <b>true</b> if the workspace is managed as a static workspace,
     *         otherwise <b>false</b>.
     */
    public boolean isStaticWorkspace(String workspace)
    {
        return _staticWorkspaces.containsKey(workspace);
    }

    /**
     * @param workspace
     *            a static workspace name
     * @return the static workspace configuration section
     */
    public ConfigMap getStaticWorkspaceConfig(String workspace)
    {
        return _staticWorkspaces.get(workspace);
    }

    /**
     * @param workspace
     *            a managed static workspace name. Removes the static workspace
     *            configuration from memory (but not in the on-disk
     *            configuration).
     */
    public void removeStaticWorkspace(String workspace)
    {
        _staticWorkspaces.remove(workspace);
    }

    /**
     * Adds the internal admin service to the service map for all registered
     * endpoints.
     * 
     * @throws Exception
     *             thrown if received from upstream
     */
    public void startInternalServices()
        throws
        Exception
    {
        _services.addInternalServices(
            Collections
                    .singletonList(InternalServices.createAdminService(this)),
            getEndpoints());
    }

    /**
     * Resets the managed static workspace names to the workspaces of the main
     * configuration.
     */
    private void loadStaticWorkspaces()
    {
        // Clearing first drops workspaces that are no longer in the main config.
        _staticWorkspaces.clear();
        addStaticWorkspaces(_configFiles.getMainConfig());
    }

    /**
     * @param config
     *            adds the available workspaces named in the configuration to
     *            the managed static workspace names.
     * @return a list of workspace names added to the managed set.
     */
    public List<String> addStaticWorkspaces(Config config)
    {
        List<String> result = new ArrayList<>();
        String prefix = "workspace:";
        for (String name : config.getSectionNames(prefix))
        {
            String workspace = name.substring(prefix.length());
            // A section named exactly "workspace:" gives an empty name and is skipped with a
            // warning.
            if (workspace.isEmpty())
            {
                _logger.warn("Ignoring empty workspace directive in config.");
                continue;
            }
            // "available" defaults to true. A section set to false is not added, but an entry
            // already in the map under that name is left in place.
            boolean available = config.getSection(name).getBool("available",
                                                                true);
            if (available)
            {
                _staticWorkspaces.put(workspace, config.getSection(name));
                result.add(workspace);
            }
        }
        return result;
    }

    /**
     * Creates the S3Client
     * 
     * @return the internal executor of the client
     */
    private ListeningExecutorService initS3Client()
    {
        Config config = _configFiles.getMainConfig();
        Section section = config.getSection("s3:default");
        int maxConcurrent = section.getIntError("max_concurrent");
        int s3MaxConcurrent = section.getIntError("s3_max_concurrent");
        // chunk_size is read as an int and widened, so it cannot exceed Integer.MAX_VALUE.
        long chunkSize = section.getIntError("chunk_size");
        String credentialsDirectory = section.getStringError("keydir");
        DirectoryKeyProvider provider =
            new DirectoryKeyProvider(new File(credentialsDirectory));
        AWSCredentialsProvider clientConfig =
            ClientConfigUtils.getAWSCredentials(config, "s3:default", _logger);

        // Two pools: a fixed pool sized by s3_max_concurrent for API calls, and a scheduled pool
        // sized by max_concurrent for internal work.
        ListeningExecutorService s3Executor =
            MoreExecutors.listeningDecorator(Executors
                    .newFixedThreadPool(s3MaxConcurrent));
        ListeningScheduledExecutorService internalExecutor =
            MoreExecutors
                    .listeningDecorator(Executors
                            .newScheduledThreadPool(maxConcurrent));
        _s3client =
            new S3Client(clientConfig, s3Executor, internalExecutor, chunkSize,
                         provider);
        return internalExecutor;
    }

    /**
     * Creates the GSClient
     * 
     * @throws GeneralSecurityException
     * @throws IOException
     */
    private void initGSClient()
        throws
        IOException,
        GeneralSecurityException
    {
        Config service_config = _configFiles.getMainConfig();
        GCSClientBuilder builder = new GCSClientBuilder();
        String section_name = "gs:default";
        Section section = service_config.getSection(section_name);

        String credentialsDirectory = section.getStringError("keydir");
        DirectoryKeyProvider key_provider =
            new DirectoryKeyProvider(new File(credentialsDirectory));
        builder.setKeyProvider(key_provider);

        int gsMaxConcurrent = section.getIntError("gs_max_concurrent");
        int maxConcurrent = section.getIntError("max_concurrent");
        ListeningExecutorService gsExecutor =
            MoreExecutors.listeningDecorator(Executors
                    .newFixedThreadPool(gsMaxConcurrent));
        ListeningScheduledExecutorService internalExecutor =
            MoreExecutors
                    .listeningDecorator(Executors
                            .newScheduledThreadPool(maxConcurrent));

        builder.setApiExecutor(gsExecutor);
        builder.setInternalExecutor(internalExecutor);

        AWSCredentialsProvider clientConfig =
                ClientConfigUtils.getGCSXMLCredentials(
                                            service_config,
                                            section_name,
                                            _logger);

        AmazonS3ClientForGCS s3_client_for_gcs =
            new AmazonS3ClientForGCS(clientConfig);
        builder.setInternalS3Client(s3_client_for_gcs);

        // The credentials file is optional; the builder is given it only when the key is set.
        String credentialFileName =
            section.getString("google_application_credentials");
        if (credentialFileName != null)
        {
            builder.setCredentialFromFile(new File(credentialFileName));
        }

        _gsclient = builder.createGCSClient();
    }

    /**
     * Registers the endpoint by id and, if it has one, by port.
     * 
     * @param endpoint
     *            the endpoint to be registered.
     */
    public void register(BloxWebServerEndpoint endpoint)
    {
        _endpoints.add(endpoint);
        _endpointsById.put(endpoint.getId(), endpoint);
        // Endpoints without a port can be found only by id. A later endpoint on the same port
        // replaces the earlier port mapping.
        if (endpoint.hasPort())
        {
            _endpointsByPort.put(endpoint.getPort(), endpoint);
        }
    }

    /**
     * Unregisters an endpoint.
     * 
     * @param endpoint
     *            to be removed.
     */
    public void remove(BloxWebServerEndpoint endpoint)
    {
        _endpoints.remove(endpoint);
        _endpointsById.remove(endpoint.getId());
        if (endpoint.hasPort())
        {
            _endpointsByPort.remove(endpoint.getPort(), endpoint);
        }
    }

    /**
     * @return the registered endpoints
     */
    public Set<BloxWebServerEndpoint> getEndpoints()
    {
        return _endpoints;
    }

    public BloxWebServerEndpoint getEndpointByPort(Integer port)
    {
        return _endpointsByPort.get(port);
    }

    public BloxWebServerEndpoint getEndpointById(String id)
    {
        return _endpointsById.get(id);
    }

    public BloxWebServerEndpoint getEndpoint(EndPoint endPoint)
    {
        // The lookup uses the connection's local port. It returns null when no registered endpoint
        // has that port.
        return getEndpointByPort(endPoint.getLocalPort());
    }

    public CorsRules getCorsRules()
    {
        return _corsRules;
    }

    /**
     * Clears all file binding caches and predicate info entries for a given set
     * of workspaces.
     * 
     * @param workspaceNames
     *            a set of workspaces.
     */
    public void clearWorkspaceCaches(Set<String> workspaceNames)
    {
        // Invalidating the outer entry drops the workspace's whole binding cache. A fresh one is
        // built on the next access.
        _fileBindingCache.invalidateAll(workspaceNames);
        clearPredicateInfoCaches(workspaceNames);
    }

    public void clearCorsRules()
    {
        _corsRules.clear();
    }

    /**
     * Clears all authorization caches.
     */
    public void clearAuthorizationCaches()
    {
        _authorizationCacheMap.clear();
    }

    /**
     * Clears all predicate info cache entries for a given set of workspaces.
     * 
     * @param workspaceNames
     *            a set of workspaces.
     */
    public synchronized void clearPredicateInfoCaches(
        Set<String> workspaceNames)
    {
        for (String wsn : workspaceNames)
        {
            PredicateInfoCache predicateCache = _predicateInfoCache.get(wsn);
            // Entries are cleared, but the instance is kept. Branch caches built on it as their
            // base stay attached to the same object.
            if (predicateCache != null) predicateCache.clear();
        }
    }

    /**
     * Retrieves a PredicateInfoCache instance (unattached to a base cache) for
     * a given workspace, creating it if needed.
     * 
     * @param workspace
     * 
     * @return The predicate info cache for the given workspace
     */
    public synchronized PredicateInfoCache getPredicateInfoCache(
        String workspace)
    {
        // Synchronized, so the check and the put cannot race, and each workspace gets a single
        // instance.
        if (!_predicateInfoCache.containsKey(workspace))
        {
            _predicateInfoCache.put(workspace, new PredicateInfoCache(workspace));
        }
        return _predicateInfoCache.get(workspace);
    }

    /**
     * Retrieves a PredicateInfoCache instance for a branch workspace, attached
     * to the cache of its base workspace.
     * 
     * @param branchWorkspace
     * @param baseWorkspace
     * 
     * @return A PredicateInfoCache instance for the given branch workspace
     */
    public synchronized PredicateInfoCache getPredicateInfoCacheWithRef(
        String branchWorkspace,
        String baseWorkspace)
    {
        // If the branch cache already exists, baseWorkspace is ignored, even if it differs from
        // the base used at creation. A missing base cache is created first.
        if (!_predicateInfoCache.containsKey(branchWorkspace))
        {
            PredicateInfoCache baseCache =
                getPredicateInfoCache(baseWorkspace);
            _predicateInfoCache.put(branchWorkspace,
                                    new PredicateInfoCache(baseCache, branchWorkspace));
        }
        return _predicateInfoCache.get(branchWorkspace);
    }

    /**
     * Creates a user cache for a given realm.
     * 
     * @param authRealm
     * @return Return false if no user cache was created for realm.
     */
    private boolean createUserCache(AuthenticationRealm authRealm)
    {
        // An existing cache for the realm name is never replaced.
        if (_userCacheMap.containsKey(authRealm.getRealmName()))
            return false;

        int userCacheSize;
        // Defaults are 100 entries and 300 seconds. A non-numeric attribute throws
        // NumberFormatException.
        if (null != authRealm.getAttribute("user_cache_size"))
            userCacheSize =
                Integer.parseInt(authRealm.getAttribute("user_cache_size"));
        else
            userCacheSize = 100;

        int userCacheSecondsUntilExpire;
        if (null != authRealm.getAttribute("user_cache_seconds_until_expire"))
            userCacheSecondsUntilExpire =
                Integer.parseInt(authRealm
                        .getAttribute("user_cache_seconds_until_expire"));
        else
            userCacheSecondsUntilExpire = 300;

        String cs =
            authRealm.getMechanism().getAttribute("credential_service");
        // Only realms whose mechanism has a credential_service attribute get a cache.
        if (cs != null)
        {
            _userCacheMap.put(authRealm.getRealmName(),
                              new CredentialsUserCache(cs,
                                                       userCacheSize,
                                                       userCacheSecondsUntilExpire));
            return true;
        }
        // else
        {
            _logger.warn("Attempted to create user cache for realm "
                                 + authRealm.getRealmName()
                                 + " but user caches are not supported on this realm type.");
            return false;
        }
    }

    /**
     * Gets the user cache for a given realm
     * 
     * @param authRealm
     * @return The user cache of the given realm
     */
    public synchronized UserCache getUserCache(AuthenticationRealm authRealm)
    {
        // For realms without a credential_service, nothing is stored. Every call then retries
        // creation, logs the warning again and returns null.
        if (!_userCacheMap.containsKey(authRealm.getRealmName()))
        {
            createUserCache(authRealm);
        }

        return _userCacheMap.get(authRealm.getRealmName());
    }

    /**
     * Removes a user cache
     * 
     * @param realmName
     */
    public void removeUserCache(String realmName)
    {
        _userCacheMap.remove(realmName);
    }

    /**
     * Creates an authorization cache for a given realm name.
     * 
     * @param authRealm
     * @return Return false if no authorization cache was created.
     */
    private boolean createAuthorizationCache(AuthenticationRealm authRealm)
    {
        if (_authorizationCacheMap.containsKey(authRealm.getRealmName()))
            return false;

        String cs =
            authRealm.getMechanism().getAttribute("credential_service");
        if (cs != null)
        {
            _authorizationCacheMap.put(authRealm.getRealmName(),
                                       new CredentialsAuthorizationCache(cs));
            return true;
        }
        // else
        {
            _logger.warn("Attempted to create an authorization cache for realm "
                                 + authRealm.getRealmName()
                                 + " but authorization caches are not supported on this realm type.");
            return false;
        }
    }

    /**
     * Gets an authorization cache for a given realm.
     * 
     * @param authRealm
     * @return The authorization cache for the given realm
     */
    public synchronized AuthorizationCache getAuthorizationCache(
        AuthenticationRealm authRealm)
    {
        // As with user caches, unsupported realms get null and a warning on every call.
        if (!_authorizationCacheMap.containsKey(authRealm.getRealmName()))
        {
            createAuthorizationCache(authRealm);
        }

        return _authorizationCacheMap.get(authRealm.getRealmName());
    }

    /**
     * Removes an authorization cache.
     * 
     * @param realmName
     */
    public void removeAuthorizationCache(String realmName)
    {
        _authorizationCacheMap.remove(realmName);
    }

    /**
     * @return the asynchronous response handler's cache
     */
    public AsyncResponseCache getAsyncResponseCache()
    {
        return _asyncReponseCache;
    }

    /**
     * Retrieves a file binding, possibly from cache.
     * 
     * @param workspace
     *            the workspace to retrieve the binding from.
     * @param binding
     *            the name of the binding to retrieve.
     * @return the file binding with the given name in the given workspace.
     * @throws IOException
     */
    public FileBinding getFileBinding(String workspace, String binding)
        throws
        IOException
    {
        try
        {
            final List<String> bindings = Collections.singletonList(binding);
            // getAll is used rather than get so misses go through loadAll. That loads every
            // binding of the workspace in one transaction, and all returned entries are cached.
            return _fileBindingCache.get(workspace).getAll(bindings)
                    .get(binding);
        }
        catch (final ExecutionException e)
        {
            // Loader IOExceptions are rethrown as is. Unchecked loader failures, such as a missing
            // binding, arrive as Guava's UncheckedExecutionException and are not caught here.
            if (e.getCause() != null && e.getCause() instanceof IOException)
                throw (IOException) e.getCause();
            throw new RuntimeException(e);
        }
    }

    private List<FileBinding> loadWorkspaceBindings(String workspace)
        throws
        IOException
    {
        Transaction.Builder txn = Transaction.newBuilder();
        txn.setReadonly(true);
        txn.setWorkspace(workspace);

        final String qryBlock = "lb:web:delim:query";
        txn.addCommand(ConnectBloxUtils.buildExecInactiveBlock(qryBlock,
                                                    ConnectBloxUtils
                                                            .buildReturnLocalProtoBuf("bloxweb_internal",
                                                                                      "lb:web:delim:query:bindings")));

        Response response =
            ConnectBloxUtils.call(Request.newBuilder()
                    .setTransaction(txn).build());

        // A server-side exception becomes an IOException, which getFileBinding passes through
        // unchanged.
        if (response.hasException())
            throw new IOException("Runtime exception: "
                    + response.getException().getMessage());

        // Index 0 is the only command in this transaction.
        return ConnectBloxUtils.extractProtoBuf(response.getTransaction()
                    .getCommand(0), "lb:web:delim:query:bindings",
                                             FileBinding.getDefaultInstance());
    }

    class WorkspaceFileBindingLoader
        extends
        CacheLoader<String, LoadingCache<String, FileBinding>>
    {
        @Override
        public LoadingCache<String, FileBinding> load(String workspaceName)
        {
            return CacheBuilder.newBuilder().maximumSize(10000)
                    .build(new FileBindingLoader(workspaceName));
        }
    }

    class FileBindingLoader
        extends
        CacheLoader<String, FileBinding>
    {
        private String _workspace;

        public FileBindingLoader(String workspace)
        {
            _workspace = workspace;
        }

        @Override
        public FileBinding load(String bindingName)
            throws
            IllegalArgumentException,
            IOException
        {
            // A single-key load still fetches the whole workspace through loadAll.
            final Map<String, FileBinding> result =
                loadAll(Collections
                        .singletonList(bindingName));
            if (result.containsKey(bindingName))
                return result.get(bindingName);

            throw new IllegalArgumentException("file binding '" + bindingName
                    + "' not found in workspace '" + _workspace + "'");
        }

        @Override
        public Map<String, FileBinding> loadAll(
            Iterable<? extends String> bindingSet)
            throws
            IOException
        {
            final List<String> keys = new ArrayList<>();
            Iterables.addAll(keys, bindingSet);

            // all bindings of the workspace are loaded, not only the requested ones
            final Map<String, FileBinding> newBindings = new HashMap<>();
            for (final FileBinding binding : ServiceContext.this
                    .loadWorkspaceBindings(_workspace))
            {
                newBindings.put(binding.getName(), binding);
            }

            // One missing requested name fails the whole call, even if the other names were found.
            for (final String key : keys)
            {
                if (!newBindings.containsKey(key))
                {
                    throw new IllegalArgumentException("file binding '" + key
                            + "' not found in workspace '" + _workspace + "'");
                }
            }

            // Unrequested bindings are returned too, so the cache fills with the whole workspace.
            return newBindings;
        }
    }

    public void rescanAll()
        throws
        Throwable
    {
        _serviceScanner.rescanAll(this);
    }

    public void rescanAll(String workspace)
        throws
        Throwable
    {
        _serviceScanner.rescanAll(this, workspace);
    }

    public void rescan(List<String> workspaceNames)
        throws
        Throwable
    {
        _serviceScanner.rescan(this, workspaceNames, false);
    }

    /**
     * Creates an handler executor per the main config for Admission Control.
     * 
     * @throws Exception
     */
    private void initAdmissionControl()
        throws
        Exception
    {
        Config config = _configFiles.getMainConfig();
        // The section name after "admission-control:" is the queue name, matched against the
        // AdmissionQueue service parameter.
        for (String sectionName : config.getSectionNames())
        {
            if (sectionName.startsWith("admission-control:"))
            {
                ConfigMap section = config.getSection(sectionName);
                String admissionQueue =
                    sectionName.substring("admission-control:"
                            .length());
                if (section.contains("classname"))
                {
                    _handlerExecutorMap.put(admissionQueue,
                                            newHandlerExecutor(admissionQueue,
                                                               section));
                }
                else
                {
                    _logger.warn("Admission Control section '" + admissionQueue
                            + "' does not contain a classname. Ignoring it.");
                }

            }
        }
    }

    /**
     * Any failure to load, instantiate or init the class is wrapped in a RuntimeException. That
     * includes a missing accessible no-arg constructor and a class that is not a HandlerExecutor.
     */
    public static HandlerExecutor newHandlerExecutor(String name,
        ConfigMap section)

    {
        try
        {
            String executorClassName = section.getString("classname");
            final Class<?> executorClass =
                Class.forName(executorClassName);
            if (executorClass == null)
                throw new UsageException("No such handler executor: '"
                        + executorClassName + "'");
            HandlerExecutor executor =
                (HandlerExecutor) executorClass.newInstance();
            executor.init(name, section);

            return executor;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public HandlerExecutor getHandlerExecutor(ServiceConfig config)
    {
        // An unconfigured queue name is not an error: the request falls back to the direct
        // executor with a warning.
        if (config.hasParameterKey("AdmissionQueue"))
        {
            String admissionQueue = config.getParameterValue("AdmissionQueue");
            if (_handlerExecutorMap.containsKey(admissionQueue))
            {
                return _handlerExecutorMap.get(admissionQueue);
            }
            // else
            {
                _logger.warn("AdmissionQueue "
                                     + admissionQueue
                                     + " is not configured in lb-web-server.config. Using direct handler executor.");
            }
        }

        // This is also used when the service names no AdmissionQueue.
        return DirectHandlerExecutor._instance;
    }

    public ServiceMapScanner getServiceMapScanner()
    {
        return _serviceScanner;
    }

    public final Logger getLogger()
    {
        return _logger;
    }

    public Config getMainConfig()
    {
        return _configFiles.getMainConfig();
    }
}
