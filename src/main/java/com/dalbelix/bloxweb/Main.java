/*
 * Starts the web server process. main sets up a basic root logger, checks that the connectblox
 * server answers a workspace listing, then builds a Main from an optional config file path given
 * as the first argument. The constructor layers the default, deployment and command-line configs
 * into a ConfigFiles and creates the service context. start then reconfigures logging from the
 * main config, copies flags into GlobalConfig, initialises the context, clears leftover temp
 * directories, validates the access log directory and runs the server. A UsageException ends the
 * process with a one-line error and status 1; other exceptions print a stack trace and exit with
 * 1.
 */
package com.dalbelix.bloxweb;

import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.ConfigLocator;
import com.dalbelix.bloxweb.service.ConfigFiles;
import com.dalbelix.bloxweb.service.ServiceContext;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.File;
import java.util.Optional;

public class Main {
    private final Logger _logger = SystemDLogger.getLogger("lb-web");
    private final ServiceContext _ctx;
    private final ConfigFiles _configFiles;
    private final Config _mainConfig;

    /**
     * The default config is always loaded, while the other two are optional: a null file from the
     * locator gives an empty deployment Optional, and the command-line config exists only when an
     * argument was given.
     */
    protected Main(Optional<File> configFile) {
        Config defaultConfig = new Config(
                ConfigLocator.getDefaultConfigFile("lb-web-server.config"));

        File deploymentConfigFile =
            ConfigLocator.getDeploymentConfigFile("lb-web-server.config", _logger);
        Optional<Config> deploymentConfig = (deploymentConfigFile == null ?
            Optional.empty() : Optional.of(new Config(deploymentConfigFile)));

        Optional<Config> cliConfig =
          (configFile.isPresent()
            ? Optional.of(new Config(configFile.get())) : Optional.empty());
        _configFiles = new ConfigFiles(defaultConfig, deploymentConfig, cliConfig);
        _mainConfig = _configFiles.getMainConfig();
        _ctx = new ServiceContext(_logger, _configFiles);
    }

    private void start() throws Exception {
        // set up the root logger from the main configuration
        LogUtils.setUpRootLogger(_mainConfig.getString("log_timezone"),
                                 _mainConfig.getBoolError("log_elapsed"),
                                 _mainConfig.getBool("systemd", URIUtils.getBooleanDefaultFalse(System.getenv("IN_SYSTEMD"))));
        setUpGlobalConfig();

        // The context is initialised before its handler map is read below.
        _ctx.init();

        //clean up temporary files directory from previous use of service
        HandlerMap map = _ctx.getHandlerMap();
        // The tmpdir of each delimited-file handler config is read with getFileError and cleaned
        // before the server starts accepting requests.
        HandlerUtils.cleanupTemporaryFiles(map.getConfig("delimited-file").getFileError("tmpdir"));
        HandlerUtils.cleanupTemporaryFiles(map.getConfig("dynamic-delimited-file").getFileError("tmpdir"));

        Optional<File> logDir = Optional.empty();
        // A blank or whitespace-only logdir_access leaves logDir empty; a non-blank value must
        // name an existing path, or startup fails with a UsageException.
        String dir = _mainConfig.getStringError("logdir_access");
        if(!dir.trim().isEmpty()) {
            File d = new File(dir);
            if(!d.exists()) {
                throw new UsageException("logdir_access directory '" + d.getPath() + "' does not exist");
            }
            logDir = Optional.of(d);
        }


        BloxWebServer server = new BloxWebServer(logDir, _ctx);
        server.run();
    }

    private void setUpGlobalConfig() {
        if (_mainConfig.getBoolError("debug")) {
            System.setProperty("org.eclipse.jetty.util.log.DEBUG", "true");
        }

        // Without max_log_message_length, -1 is passed to GlobalConfig.
        if (_mainConfig.contains("max_log_message_length")) {
            GlobalConfig.setMaxLogMessageLength(_mainConfig.getIntError("max_log_message_length"));
        }
        else {
            GlobalConfig.setMaxLogMessageLength(-1);
        }

        GlobalConfig.setLogMessages(_mainConfig.getBoolError("log_messages"));
        GlobalConfig.setLogHttp(_mainConfig.getBoolError("log_http"));
        GlobalConfig.setLogTDXGeneratedRules(_mainConfig.getBoolError("log_delim_file_rules"));
        GlobalConfig.setLogConnectBlox(_mainConfig.getBoolError("log_connectblox"));
        GlobalConfig.setLogExceptionDetails(_mainConfig.getBoolError("log_exception_details"));
        GlobalConfig.setTcpAbortOnDisconnect(_mainConfig.getBoolError("tcp_abort_on_disconnect"));

        GlobalConfig.setDebug(_mainConfig.getBoolError("debug"));
        GlobalConfig.setKeepTDXFiles(_mainConfig.getBoolError("debug_keep_tdx_files"));
    }

    public static void main(String[] args) {
        try {
            LogUtils.setUpRootLogger();

            // list the workspaces to make sure the connectblox server
            // service is running
            try
            {
                ConnectBloxUtils.listWorkspaces();
            }
            catch (Exception e)
            {
                // Any failure of the workspace listing becomes a UsageException, so the user sees
                // only the error line from main's handler instead of a stack trace.
                String msg =
                    "could not connect to the connectblox-server. Are lb-services running? Message: " + e.getMessage();
                throw new UsageException(msg);
            }

            Thread.currentThread().setName("LB Web Server Main");

            // Only args[0] is used; any further arguments are ignored, and with no arguments there
            // is no command-line config.
            File configFile = args.length == 0 ? null : new File(args[0]);
            Main main = new Main(Optional.ofNullable(configFile));
            main.start();
        } catch (UsageException e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
