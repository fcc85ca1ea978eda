/*
 * Builds web client settings from config files, config maps and protobuf messages. Config files
 * are found through an environment variable and ConfigLocator and layered as default then
 * deployment. Credential sections turn into a protobuf AWSCredentials and then into an AWS SDK
 * credentials provider. TCP settings go through a TCPTransportConfig message into a started
 * TCPTransport. getTCPTransport keeps one started transport per distinct config in a cache guarded
 * by its own lock, until cleanTCPTransportCache closes and drops them all.
 */
package com.dalbelix.bloxweb.client;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.EnvironmentVariableCredentialsProvider;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.google.common.primitives.Ints;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.batch.Batch.AWSCredentials;
import com.dalbelix.bloxweb.batch.Batch.SSLConfig;
import com.dalbelix.bloxweb.batch.Batch.TCPTransportConfig;
import com.dalbelix.bloxweb.batch.Batch.TransportConfig;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.ConfigLocator;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.util.LoadingMap;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.s3lib.Utils;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.eclipse.jetty.client.HttpClient;

/**
 * Auxiliary methods for constructing webclient configuration objects from
 * either declarative or imperative approaches.
 */
public class ClientConfigUtils {

    /**
     * Returns the location of the webclient deployment configuration file.
     */
    public static File getDeploymentConfigFile(Logger logger) {
        File file = ConfigLocator.getDeploymentConfigFile("lb-web-client.config", logger);
        return file;
    }

    /**
     * Returns the location of the webclient deployment configuration file
     * using DL logger.
     */
    public static File getDeploymentConfigFile() {
        return getDeploymentConfigFile(SystemDLogger.getLogger("ClientConfigUtils"));
    }

    /**
     * Returns the location of the webclient default configuration file.
     * The location is present in the LB_WEBCLIENT_HOME or LB_WEBSERVER_HOME environment variables.
     */
    public static File getDefaultConfigFile() {
        // LB_WEBCLIENT_HOME wins over LB_WEBSERVER_HOME; the file sought is
        // <home>/config/lb-web-client.config, and a missing variable or file raises UsageException
        // rather than returning null.
        String webclient_home = System.getenv("LB_WEBCLIENT_HOME");
        if (webclient_home == null) {
            webclient_home = System.getenv("LB_WEBSERVER_HOME");
        }
        if (webclient_home == null) {
            throw new UsageException("LB_WEBCLIENT_HOME environment variable is not defined");
        }
        File file = new File(new File(webclient_home, "config"), "lb-web-client.config");

        if (!file.exists()) {
            throw new UsageException("default configuration file does not exist: " + file.getPath());
        }
        return file;
    }

    /**
     * Loads configuration from default and deployment config file.
     */
    public static Config loadClientConfigFiles(Optional<Logger> logger) {
        File defaultConfig = getDefaultConfigFile();
        // With no logger given, the overload logging to a ClientConfigUtils logger is used.
        File deploymentConfig = logger.isPresent() ?
                getDeploymentConfigFile(logger.get()) : getDeploymentConfigFile();

        Config config = null;

        if (defaultConfig != null) {
            config = new Config(defaultConfig);
        }
        // The deployment file is loaded with the default Config passed in, so the result combines
        // both; with no deployment file the default Config is returned alone.
        if (deploymentConfig != null) {
            config = new Config(deploymentConfig, config);
        }

        return config;
    }

    public static AWSCredentialsProvider getAWSCredentials(ConfigMap config) {
        // Goes through the protobuf form so config maps and batch messages share one set of
        // provider rules.
        return getAWSCredentials(getProtoAWSCredentials(config));
    }

    /**
     * Convert the given batch config-map into a AWSCredentialsProvider for use with the GCSXML library.
     *
     * The following config map keys will be used for credentials:
     * access_key and secret_key.
     * @return credentials object
     */
    public static AWSCredentialsProvider getGCSXMLCredentials(ConfigMap config) {
        return getGCSXMLCredentials(getProtoAWSCredentials(config));
    }

    /**
     * A missing section raises UsageException instead of yielding a fallback provider.
     */
    public static AWSCredentialsProvider getAWSCredentials (Config config, String section, Logger logger) {
        if(!config.hasSection(section)) {
            throw new UsageException("configuration section '" + section + "' does not exist");
        }
        return getAWSCredentials(config.getSection(section));
    }

    public static AWSCredentialsProvider getGCSXMLCredentials (Config config, String section, Logger logger) {
        if(!config.hasSection(section)) {
            throw new UsageException("configuration section '" + section + "' does not exist");
        }
        return getGCSXMLCredentials(config.getSection(section));
    }

    private static AWSCredentials getProtoAWSCredentials(ConfigMap section) {
        // Precedence is a key pair, then iam_role, then env_credentials, else an empty message.
        // Only the presence of iam_role and env_credentials is checked, never their values, and a
        // lone access_key without secret_key falls through to the later cases.
        if(section.contains("access_key") && section.contains("secret_key")) {
            return AWSCredentials.newBuilder()
                    .setAccessKey(section.getStringError("access_key"))
                    .setSecretKey(section.getStringError("secret_key"))
                    .build();
        } else if(section.contains("iam_role")) {
            return AWSCredentials.newBuilder()
                    .setIamRole("default")
                    .build();
        } else if(section.contains("env_credentials")) {
            return AWSCredentials.newBuilder()
                    .setEnv("")
                    .build();
        } else {
            return AWSCredentials.newBuilder()
                    .build();
        }
    }

    public static AWSCredentialsProvider getAWSCredentials(AWSCredentials section) {
        // Checked in order: static keys, instance profile, environment variables; a null or empty
        // message gets a chain that tries environment variables first and the instance profile
        // second.
        if(section != null && section.hasAccessKey() && section.hasSecretKey()) {
            String accessKey = section.getAccessKey();
            String secretKey = section.getSecretKey();

            return new StaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
        } else if(section != null && section.hasIamRole()) {
            return new InstanceProfileCredentialsProvider();
        } else if(section != null && section.hasEnv()) {
            return new EnvironmentVariableCredentialsProvider();
        } else {
            return new AWSCredentialsProviderChain(
                    new EnvironmentVariableCredentialsProvider(),
                    new InstanceProfileCredentialsProvider());
        }
    }

    /**
     * Return the AWSCredentialsProvider from a given batch cred map for use with the GCSXML library.
     */
    public static AWSCredentialsProvider getGCSXMLCredentials(AWSCredentials section) {
        // Only the key pair is honoured here; an IAM role or env flag, or a null message, all lead
        // to the GCSXML environment variable provider from Utils.
        if(section != null && section.hasAccessKey() && section.hasSecretKey()) {
            String accessKey = section.getAccessKey();
            String secretKey = section.getSecretKey();

            return new StaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
        } else {
            return Utils.getGCSXMLEnvironmentVariableCredentialsProvider();
        }
    }

    public static TransportConfig convertToTransportConfig(Config config, String transportConfigName,
                                                           Logger logger) {
        // Only the name's prefix matters: "tcp" or "tcp_secure" both yield the plain default TCP
        // config, and any other name raises UsageException.
        if (transportConfigName.startsWith("tcp")) {
            return getTcpTransportConfig();
        } else {
            throw new UsageException("Transport configuration names need to start with 'tcp'");
        }
    }

    public static TransportConfig getTcpTransportConfig () {
            return TransportConfig.newBuilder()
                    .setTcp(TCPTransportConfig.newBuilder()).build();
    }

    /**
     * The long is narrowed with Ints.checkedCast when the transport is built, so a value above
     * Integer.MAX_VALUE, such as 3000000000, fails there with IllegalArgumentException.
     */
    public static TransportConfig getTcpTransportConfig (long maxConnectionsPerAddress) {
            return TransportConfig.newBuilder()
                    .setTcp(TCPTransportConfig.newBuilder()
                            .setMaxConnectionsPerAddress(maxConnectionsPerAddress)).build();
    }

    public static void configureTCPThreadPool(ConfigMap config) {
        // Without tcp_client_threads the shared pool keeps its current size.
        if (config.contains("tcp_client_threads")) {
            configureTCPThreadPool(config.getIntError("tcp_client_threads"));
        }
    }

    public static void configureTCPThreadPool(int tcpClientThreads) {
        // The pool is a static field of TCPTransport, so this changes thread limits for every TCP
        // transport that uses it, including cached ones.
        TCPTransport._sharedPool.setMaxThreads(tcpClientThreads);
    }

    /**
     * Keyed by the protobuf config, which compares by value, so two equal configs built separately
     * map to the same transport.
     */
    private static final LoadingMap<TCPTransportConfig, TCPTransport>
            _tcpTransportCache = new LoadingMap<>();

    public static void cleanTCPTransportCache () {
        synchronized (_tcpTransportCache) {
            // Each cached transport is closed before the map is emptied; callers still holding one
            // keep a closed transport, and the next lookup for that config finds no entry.
            for (TCPTransport transport : _tcpTransportCache.values()) {
                transport.close();
            }
            _tcpTransportCache.clear();
        }
    }

    /**
     * Returns a TCPTransport singleton corresponding to the default configuration.
     */
    public static TCPTransport getTCPTransport() {
        return getTCPTransport(TCPTransportConfig.newBuilder().build());
    }

    /**
     * Returns a TCPTransport singleton corresponding to the input config.
     */
    public static TCPTransport getTCPTransport(ConfigMap config) {
        // Equal maps give equal messages and so reuse one cached transport.
        return getTCPTransport(toTCPTransportConfig(config));
    }

    /**
     * Returns a TCPTransport singleton corresponding to the input config.
     */
    public static TCPTransport getTCPTransport(final TCPTransportConfig config) {
        TCPTransport transport;
        // The lock is held across the lookup and the Callable, so creating a transport cannot
        // interleave with another lookup or with cleanTCPTransportCache.
        synchronized (_tcpTransportCache) {
            transport = _tcpTransportCache
                    .get(config, new Callable<TCPTransport>() {
                        public TCPTransport call() throws Exception {
                            return createTCPTransport(config);
                        }
                    });
        }
        return transport;
    }


    /**
     * Build a TCP transport based on a ConfigMap.
     */
    public static TCPTransport createTCPTransport(ConfigMap config) {
        return createTCPTransport(toTCPTransportConfig(config));
    }

    /**
     * Build a TCP transport based on a TCPTransportConfig proto.
     */
    public static TCPTransport createTCPTransport(TCPTransportConfig config) {
        // An SSL section selects the SSL variant; every HttpClient setting below is applied only
        // when its field is set, so unset ones keep the client's defaults.
        TCPTransport transport = config.hasSsl()
                                 ? Transports.tcp(toSSLContext(config.getSsl()), false)
                                 : Transports.tcp(false);
        HttpClient client = transport.getHttpClient();
        if (config.hasTimeout()) {
            client.setTimeout(config.getTimeout());
        }
        if (config.hasConnectTimeout()) {
            // The connect timeout and max connections are longs narrowed by Ints.checkedCast,
            // which throws IllegalArgumentException for values outside int range.
            client.setConnectTimeout(Ints.checkedCast(config.getConnectTimeout()));
        }
        if (config.hasIdleTimeout()) {
            client.setIdleTimeout(config.getIdleTimeout());
        }
        if (config.hasMaxConnectionsPerAddress()) {
            client.setMaxConnectionsPerAddress(
                    Ints.checkedCast(config.getMaxConnectionsPerAddress())
            );
        }
        // The client is configured before start, and the started transport is what callers and the
        // cache receive.
        return transport.start();
    }

    /**
     * Convert a ConfigMap into a TCPTransportConfig.
     */
    public static TCPTransportConfig toTCPTransportConfig(ConfigMap config) {
        com.dalbelix.bloxweb.batch.Batch.TCPTransportConfig.Builder builder = com.dalbelix.bloxweb.batch.Batch.TCPTransportConfig.newBuilder();
        // Each key is copied only when present, so a map holding just tcp_timeout=5000 gives a
        // message with only timeout set and the rest left to HttpClient defaults.
        if (config.contains("tcp_timeout")) {
            builder.setTimeout(config.getIntError("tcp_timeout"));
        }
        if (config.contains("tcp_connect_timeout")) {
            builder.setConnectTimeout(config.getIntError("tcp_connect_timeout"));
        }
        if (config.contains("tcp_idle_timeout")) {
            builder.setIdleTimeout(config.getIntError("tcp_idle_timeout"));
        }
        if (config.contains("tcp_max_connections_per_address")) {
            builder.setMaxConnectionsPerAddress(config.getIntError("tcp_max_connections_per_address"));
        }
        return builder.build();
    }

    /**
     * Converts a SSLConfig into a SSLContext.
     */
    public static SSLContext toSSLContext(SSLConfig config) {
        // Starts from a new SSLContext and overwrites only the fields the message sets; any other
        // field keeps whatever the SSLContext constructor gave it.
        SSLContext context = new SSLContext();

        if (config.hasKeyManagerAlgorithm()) {
            context.keyManagerAlgorithm = config.getKeyManagerAlgorithm();
        }
        if (config.hasKeyManagerPassword()) {
            context.keyManagerPassword = config.getKeyManagerPassword();
        }
        if (config.hasKeyStoreLocation()) {
            context.keyStoreLocation = config.getKeyStoreLocation();
        }
        if (config.hasKeyStorePassword()) {
            context.keyStorePassword = config.getKeyStorePassword();
        }
        if (config.hasKeyStoreType()) {
            context.keyStoreType = config.getKeyStoreType();
        }
        if (config.hasSecureRandomAlgorithm()) {
            context.secureRandomAlgorithm = config.getSecureRandomAlgorithm();
        }
        if (config.hasTrustManagerAlgorithm()) {
            context.trustManagerAlgorithm = config.getTrustManagerAlgorithm();
        }
        if (config.hasTrustStoreLocation()) {
            context.trustStoreLocation = config.getTrustStoreLocation();
        }
        if (config.hasTrustStorePassword()) {
            context.trustStorePassword = config.getTrustStorePassword();
        }
        if (config.hasTrustStoreType()) {
            context.trustStoreType = config.getTrustStoreType();
        }
        return context;
    }
}
