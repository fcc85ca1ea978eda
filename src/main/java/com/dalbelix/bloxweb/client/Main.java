/*
 * Parses the command line with JCommander into one registered subcommand object and runs it,
 * mostly by turning the options into a single `Batch` statement executed through `BatchDriver`.
 * The constructor loads the client configuration and registers every command. `execute` then
 * parses the arguments, finds the chosen command object and calls its `invoke`, turning each
 * exception into a message and exit status 1. Commands share one `Config`, which a `--config` file
 * can overlay. Signed commands attach a `SignatureAuth` only when both `--username` and
 * `--keyname` are given.
 */
package com.dalbelix.bloxweb.client;

import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.Parameters;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.TextFormat;
import com.dalbelix.bloxweb.JsonFormatFactory;
import com.dalbelix.bloxweb.LogUtils;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.bloxweb.batch.Batch.CallProto;
import com.dalbelix.bloxweb.batch.Batch.ExportDelim;
import com.dalbelix.bloxweb.batch.Batch.ImportDelim;
import com.dalbelix.bloxweb.batch.Batch.Input;
import com.dalbelix.bloxweb.batch.Batch.Spec;
import com.dalbelix.bloxweb.batch.Batch.Status;
import com.dalbelix.bloxweb.batch.Batch.TransportConfig;
import com.dalbelix.bloxweb.batch.BatchDriver;
import com.dalbelix.bloxweb.config.Config;
import org.mindrot.jbcrypt.BCrypt;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

public class Main
{
  /**
   * Client configuration loaded once in the constructor; `Command.getConfig` returns it as is, or
   * stacks a user file on top of it.
   */
  private Config _config;

  public static void main(String args[])
  {
    // Logging is set up with defaults first, so messages written while the config loads still have
    // a logger; the constructor then reconfigures it from the config.
    LogUtils.setUpRootLogger();

    try
    {
      Main main = new Main();
      main.execute(args);
    }
    catch (UsageException ex)
    {
      System.err.println("error: " + ex.getMessage());
      System.exit(1);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.exit(1);
    }

    // `execute` handles its own failures and exits with status 1, so the catches above mainly see
    // exceptions thrown while constructing `Main`, such as a config load failure.
    System.exit(0);
  }

  /**
   * Placeholder only; the constructor replaces it with a commander bound to `MainCommand`.
   */
  private JCommander _commander = new JCommander();
  private final Logger _logger = SystemDLogger.getLogger("BloxWebClient");

  public Main()
  {
    _config = ClientConfigUtils.loadClientConfigFiles(Optional.of(_logger));
    // Reapplies the root logger with the timezone and elapsed-time settings read from the loaded
    // configuration.
    LogUtils.setUpRootLogger(_config.getString("log_timezone"), _config.getBoolError("log_elapsed"));

    // Each registered object receives the options of its subcommand; `execute` later fetches it by
    // name and casts it to `Command`, so every object added here must extend `Command`.
    _commander = new JCommander(new MainCommand());

    _commander.setProgramName("lb-web-client");
    _commander.addCommand("batch", new BatchCommand());
    _commander.addCommand("export", new ExportDelimCommand());
    _commander.addCommand("import", new ImportDelimCommand());
    _commander.addCommand("import-credentials", new ImportCredentialsCommand());
    _commander.addCommand("call", new CallCommand());
    _commander.addCommand("bcrypt", new BCryptCommand());
    _commander.addCommand("help", new HelpCommand());
  }


  /**
   * Accepts only exact enum constant names, so "POST" passes and "post" fails; any failure of
   * `valueOf` becomes a usage error naming the parameter and the bad value.
   */
  static public class HttpMethodValidator implements IValueValidator<String>
  {
    public void validate(String name, String value) throws ParameterException
    {
      try
      {
        Batch.HttpMethod.valueOf(value);
      }
      catch (Exception ex)
      {
        throw new UsageException("'" + value + "' is not a valid HTTP method for parameter '"
                                 + name + "'");
      }
    }
  }

  /**
   * Holds only the top-level help flag; `printOptions` also uses it to render the global option
   * list.
   */
  class MainCommand
  {
    @Parameter(names = {"-h", "--help"}, description = "Print usage information",
               help = true)
    boolean help = false;
  }

  /**
   * Base of every subcommand; `execute` checks the shared `help` flag before calling `invoke`.
   */
  abstract class Command
  {
    @Parameter(names = {"-h", "--help"}, description = "Print usage information",
               help = true)
    boolean help = false;

    @Parameter(names = "--config", description = "Custom configuration file, overriding defaults")
    String _configFile = null;

    /**
     * A new stacked `Config` is built on each call when `--config` is set, and a path that does
     * not exist is rejected as a usage error rather than ignored.
     */
    public Config getConfig()
    {
      if (_configFile == null)
        return _config;

      File configFile = new File(_configFile);

      if (!configFile.exists())
        throw new UsageException("file '" + configFile.getPath()
                                 + "' does not exist");

      // stack config so the user's options take precedence over the default
      // configs.
      return new Config(configFile, _config);
    }

    abstract public void invoke() throws Exception;

    /**
     * Executes the simple batch command and fails if it did not complete
     * successfully.
     *
     * @param stmSimple The batch command.
     * @return The output batch specification.
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    protected Batch.Spec execute(Batch.StmSimple stmSimple)
      throws InterruptedException, IOException, ExecutionException
    {
      // Execute the command as a simple batch.
      Batch.Spec.Builder builder = Batch.Spec.newBuilder()
        .setStm(Batch.Stm.newBuilder().setSimple(stmSimple));
      // A lone simple statement is wrapped in a `Spec` so it can go through the same driver as
      // full batch scripts.
      Batch.Spec outSpec = BatchDriver.execute(getConfig(), builder.build());

      // The whole output spec becomes the error text, so the user sees the status and any detail
      // the driver recorded.
      if (outSpec.getStm().getStatus() != Batch.Status.SUCCESS)
        throw new UsageException(outSpec.toString());

      return outSpec;
    }
  }

  abstract class SignatureAuthCommand extends Command
  {
    @Parameter(names = "--username",
               description = "Username to use in signature-based authentication.")
    String _username = null;

    @Parameter(names = "--keyname",
               description = "Private key name (alias) to use in signature-based authentication.")
    String _keyname = null;

    @Parameter(names = "--keydir",
               description = "Directory to search for keys in signature-based authentication." +
               " Defaults to keydir in lb-web-client.config.")
    String _keydir = null;

    /**
     * Creates a signature for this request if signature parameters have been set
     * on the command line
     * @return a signature proto, or null if no signature is to be used
     */
    protected Batch.SignatureAuth sign()
    {
      // Both values are needed to sign; if only one is given, a warning names the ignored flag and
      // the request is sent unsigned.
      if (_username == null || _keyname == null)
      {
        if (_username != null)
        {
          _logger.warn("Ignoring --username authentication parameter because --keyname is required");
        }

        if (_keyname != null)
        {
          _logger.warn("Ignoring --keyname authentication parameter because --username is required");
        }

        return null;
      }

      // The key directory falls back to the `keydir` config entry when `--keydir` is absent, read
      // through `getStringError`.
      return Batch.SignatureAuth.newBuilder()
        .setUsername(_username)
        .setKeyname(_keyname)
        .setKeydir(_keydir == null ?
                   getConfig().getStringError("keydir"):
                   _keydir)
        .build();
    }
  }

  /**
   * Subclasses inherit a transport section option that must be supplied, since it is marked
   * required.
   */
  abstract class QueueCommand extends Command
  {
    @Parameter(names = {"-t", "--transport"}, description = "Transport configuration section", required=true)
    String _section = null;
  }

  private static Input.Builder createInput(String file)
    throws IOException
  {
    final Input.Builder inputBuilder = Input.newBuilder();

    if ("-".equals(file))
      inputBuilder.setBinary(ByteString.copyFrom(ByteStreams.toByteArray(System.in)));
    else if ((file.startsWith("s3://")) ||
             (file.startsWith("gs://")) ||
             (file.startsWith("file://")))
      inputBuilder.setUrl(file);
    else
      inputBuilder.setFile(file);

    return inputBuilder;
  }

  @Parameters(commandDescription = "Call a JSON service")
  class CallCommand extends SignatureAuthCommand
  {
    /**
     * JCommander collects the positional arguments here; only the first one is used as the
     * service.
     */
    @Parameter(description = "Service URI", required=true)
    List<String> _services = new ArrayList<String>();

    @Parameter(names = {"-t", "--transport"}, description = "Transport configuration section")
    String _section = null;

    @Parameter(names = {"-n", "--no-compression"}, description = "Do not use GZIP compression")
    boolean _noCompression = false;

    @Parameter(names = {"-i", "--input"}, description = "Input file")
    String _input = "-";

    @Parameter(names = {"-o", "--output"}, description = "Output file")
    String _output = "-";

    @Parameter(names = {"-f", "--format"}, description = "Format output nicely")
    boolean _format = false;

    @Parameter(names = {"-T", "--timeout"}, description = "The server timeout (in seconds) for the request.")
    Integer _seconds = null;

    @Parameter(names = {"-p", "--protobuf"}, description = "The input is a protobuf instead of JSON.")
    boolean _protobuf = false;

    @Parameter(names = {"-m", "--method"}, description = "The HTTP Method to use (POST/GET/DELETE).", validateValueWith = HttpMethodValidator.class)
    String _method = "POST";

    @Override
    public void invoke() throws Exception
    {
      // The value is already checked by `HttpMethodValidator`, so this conversion only sees valid
      // names.
      Batch.HttpMethod method = Batch.HttpMethod.valueOf(_method);
      CallProto.Builder callProto =
        CallProto.newBuilder()
          .setService(_services.get(0))
          .setEncoding(Batch.ProtoBufEncoding.JSON)
          .setOutputFile(_output)
          .setFormat(_format)
          .setMethod(method);

      // Only POST sends a request body; for GET and DELETE the `-i` option is ignored.
      if (method == Batch.HttpMethod.POST)
        callProto.setInput(createInput(_input));

      if (_seconds != null)
      {
        TransportConfig.Builder transportConfig = TransportConfig.newBuilder();

        // Seconds are converted to milliseconds, so `-T 30` sets a timeout of 30000.
        transportConfig.getTcpBuilder().setTimeout(_seconds * 1000);
        callProto.setTransport(transportConfig);
      }

      if (_section != null)
        callProto.getTransportBuilder().setConfig(_section);
      callProto.setGzip(!_noCompression);

      // This overrides the JSON encoding set when the builder was created.
      if (_protobuf)
        callProto.setEncoding(Batch.ProtoBufEncoding.BINARY);
      else
        callProto.setEncoding(Batch.ProtoBufEncoding.JSON);

      Batch.SignatureAuth sig = sign();
      if (sig != null)
      {
        callProto.setSignature(sig);
      }

      // The returned spec is not needed; `execute` throws if the call did not succeed.
      execute(Batch.StmSimple.newBuilder().setCallProto(callProto).build());
    }
  }

  @Parameters(commandDescription = "Import a delimited file")
  class ImportDelimCommand extends SignatureAuthCommand
  {
    @Parameter(description = "Service URI", required=true)
    List<String> _services = new ArrayList<String>();

    @Parameter(names = {"-t", "--transport"}, description = "Transport configuration section")
    String _section = null;

    @Parameter(names = {"-n", "--no-compression"}, description = "Do not use GZIP compression")
    boolean _noCompression = false;

    @Parameter(names = {"-f", "--full"}, description = "Input is a full replacement for existing data")
    boolean _full = false;

    @Parameter(names = {"-b", "--ignore-bad-records"}, description = "Do not return the bad records from the import.")
    boolean _ignoreBadRecords = false;

    @Parameter(names = {"-i", "--input"}, description = "Input file")
    String _input = "-";

    @Parameter(names = {"-o", "--output"}, description = "Output file")
    String _output = "-";

    @Parameter(names = {"-T", "--timeout"}, description = "The server timeout (in seconds) for the request.")
    Integer _seconds = null;

    @Parameter(names = {"-a", "--abort"}, description = "Abort the import if there are any bad records.")
    Boolean _abort;

    @Parameter(names = {"-p", "--allow-partial-import"}, description = "Do not abort the import if there are any bad records.")
    Boolean _partial;

    @Parameter(names = {"-k", "--key"}, description = "The name of the encryption key to encrypt bad records in S3.")
    String _key = null;

    @Parameter(names = {"-s", "--silent"}, description = "Do not print any messages to standard output.")
    Boolean _silent;

    @Override
    public void invoke() throws Exception
    {
      ImportDelim.Builder import_delim =
        Batch.ImportDelim.newBuilder()
                         .setService(_services.get(0))
                         .setInput(getInput())
                         .setFull(_full);

      // `_silent` stays null unless `-s` is given, so import errors are printed only when output
      // goes somewhere other than standard output and silence was not requested.
      if (_silent == null && !"-".equals(_output))
        import_delim.setPrintTdxImportErrors(true);

      // Each flag is a `Boolean` that stays null when absent; giving both is rejected, and giving
      // neither leaves `abortOnError` unset in the request.
      if (_abort != null && _partial != null)
        throw new UsageException("--abort and --allow-partial-import are mutually exclusive.");
      if (_abort != null)
        import_delim.setAbortOnError(true);
      if (_partial != null)
        import_delim.setAbortOnError(false);

      if (!_ignoreBadRecords)
      {
        if ((_output.startsWith("s3://")) ||
                 (_output.startsWith("gs://")))
          import_delim.setOutUrl(_output);
        else if (_output.startsWith("file://"))
          import_delim.setOutUrl(_output);
        else if ("-".equals(_output))
          import_delim.setOutFile(_output);
        else
          import_delim.setOutFile(_output);
      }

      if (_seconds != null)
      {
        TransportConfig.Builder transportConfig = TransportConfig.newBuilder();

        // Same seconds-to-milliseconds conversion as the call command, such as 30 becoming 30000.
        transportConfig.getTcpBuilder().setTimeout(_seconds * 1000);
        import_delim.setTransport(transportConfig);
      }

      if (_section != null)
        import_delim.getTransportBuilder().setConfig(_section);
      import_delim.setGzip(!_noCompression);

      // The key name is sent only when `-k` is given.
      if (_key != null)
        import_delim.setKey(_key);

      Batch.SignatureAuth sig = sign();
      if (sig != null)
      {
        import_delim.setSignature(sig);
      }

      execute(Batch.StmSimple.newBuilder().setImportDelim(import_delim).build());
    }

    /**
     * Overridable hook for building the input; `ImportCredentialsCommand` replaces it to rewrite
     * the file contents before upload.
     */
    protected Input.Builder getInput() throws IOException
    {
      return createInput(_input);
    }
  }

  @Parameters(commandDescription = "Export a delimited file")
  class ExportDelimCommand extends SignatureAuthCommand
  {
    @Parameter(description = "Service URI", required=true)
    List<String> _services = new ArrayList<String>();

    @Parameter(names = {"-t", "--transport"}, description = "Transport configuration section")
    String _section = null;

    @Parameter(names = {"-n", "--no-compression"}, description = "Do not use GZIP compression")
    boolean _noCompression = false;

    @Parameter(names = {"-o", "--output"}, description = "Output file")
    String _output = "-";

    @Parameter(names = {"-T", "--timeout"}, description = "The server timeout (in seconds) for the request.")
    Integer _seconds = null;

    @Parameter(names = {"-k", "--key"}, description = "The name of the encryption key to encrypt the file in S3.")
    String _key = null;

    @Override
    public void invoke() throws Exception
    {
      ExportDelim.Builder export_delim =
        Batch.ExportDelim.newBuilder().setService(_services.get(0));

      if ((_output.startsWith("s3://")) ||
               (_output.startsWith("gs://")))
        export_delim.setDataUrl(_output);
      else if (_output.startsWith("file://"))
        export_delim.setDataUrl(_output);
      else if ("-".equals(_output))
        export_delim.setDataFile(_output);
      else
        export_delim.setDataFile(_output);

      if (_seconds != null)
      {
        TransportConfig.Builder transportConfig = TransportConfig.newBuilder();

        transportConfig.getTcpBuilder().setTimeout(_seconds * 1000);
        export_delim.setTransport(transportConfig);
      }

      if (_section != null)
        export_delim.getTransportBuilder().setConfig(_section);
      export_delim.setGzip(!_noCompression);

      if (_key != null)
        export_delim.setKey(_key);

      Batch.SignatureAuth sig = sign();
      if (sig != null)
      {
        export_delim.setSignature(sig);
      }

      execute(Batch.StmSimple.newBuilder().setExportDelim(export_delim).build());
    }
  }

  @Parameters(commandDescription = "Execute a batch script")
  class BatchCommand extends Command
  {
    @Parameter(names = "-i", description = "Batch input file (default: read from standard input)")
    String _file = null;

    @Parameter(names = "--json", description = "Use JSON for batch specifications")
    boolean _json = false;

    @Parameter(names = "-o", description = "Batch output file")
    String _outFile = null;

    @Override
    public void invoke() throws Exception
    {
      Spec.Builder inSpec = Spec.newBuilder();
      // With no `-i`, the spec is read from standard input.
      InputStreamReader rdr = null;

      if (_file == null)
        rdr = new InputStreamReader(System.in);
      else
        rdr = new FileReader(_file);

      try
      {
        // `--json` parses the spec as JSON; otherwise protobuf text format is merged into the same
        // builder.
        if (_json)
          JsonFormatFactory.create().merge(rdr, ExtensionRegistry.getEmptyRegistry(), inSpec);
        else
          TextFormat.merge(rdr, inSpec);
      }
      finally
      {
        // Only a reader this command opened is closed, which leaves `System.in` open.
        if (_file != null)
          rdr.close();
      }

      Spec outSpec = BatchDriver.execute(getConfig(), inSpec.build());

      // If writing fails, the writer is closed with close errors suppressed, the partial file is
      // deleted, and the original exception is rethrown.
      if (_outFile != null)
      {
        File file = new File(_outFile);
        Writer writer = new BufferedWriter(new FileWriter(file));

        try {
          TextFormat.print(outSpec, writer);
          writer.close();
        }
        catch (Exception ex)
        {
          Closeables.close(writer, true);
          try
          {
            file.delete();
          }
          catch (Exception ex2)
          {
            // ignored
          }

          throw ex;
        }
      }
      else
        System.out.print(outSpec.toString());

      // The status is checked after the output is written, so a failed batch still leaves its
      // result spec for inspection.
      if (outSpec.getStm().getStatus() != Status.SUCCESS)
        throw new UsageException("batch did not complete successfully");
    }
  }

  /**
   * Replaces the second pipe-delimited column of each data row with a bcrypt hash before the
   * import is sent.
   */
  @Parameters(commandDescription = "Import a delimited file with credentials information")
  class ImportCredentialsCommand extends ImportDelimCommand
  {
    @Override
    protected Input.Builder getInput() throws IOException
    {
      Input.Builder input = super.getInput();

      // Standard input and URL inputs are rejected, because the rows must be read and rewritten
      // locally.
      if (!input.hasFile())
        throw new UsageException("Import credentials is only supported with file input.");

      BufferedReader reader = new BufferedReader(new FileReader(input.getFile()));

      // The path is cleared and replaced below by binary content, so the server receives the
      // hashed rows instead of the original file.
      input.clearFile();

      try
      {
        String line;

        // read header row
        String header = reader.readLine();
        // The header row is copied unchanged; only the rows after it are hashed.
        StringBuilder out = new StringBuilder(header).append('\n');

        // process each one of the lines converting the password.
        while ((line = reader.readLine()) != null)
        {
          // `split` drops trailing empty strings, so "alice|secret|" yields two fields while
          // "alice|secret|admin" yields three.
          String [] fields = line.split("\\|");

          if (fields.length < 2)
            throw new UsageException("File row does not have at least 2 columns: " + line);

          // A fresh salt per row means the same password produces a different hash on each row and
          // on each run.
          out.append(fields[0]).append('|').append(BCrypt.hashpw(fields[1], BCrypt.gensalt()));

          // Append a pipe in case of three columns, or a trailing pipe
          if (fields.length == 3 || line.endsWith("|"))
            out.append('|');

          // Keep the third column unchanged
          if (fields.length == 3)
            out.append(fields[2]);

          out.append('\n');
        }

        // The rebuilt text is encoded with the platform default charset.
        input.setBinary(ByteString.copyFrom(out.toString().getBytes()));
      }
      finally
      {
        reader.close();
      }

      return input;
    }
  }

  /**
   * Binds `-i` and `-o` to files or to standard input and output. Only the streams it opened
   * itself are closed, with close errors suppressed.
   */
  abstract class IOCommand extends Command
  {
    @Parameter(names = "-i", description = "Input file")
    String _inFile = null;

    @Parameter(names = "-o", description = "Output file")
    String _outFile = null;

    @Override
    public void invoke() throws Exception
    {
      boolean closeIn = false;
      boolean closeOut = false;
      InputStream in = null;
      OutputStream out = null;

      try
      {
        if (_inFile == null)
          in = System.in;
        else
        {
          closeIn = true;
          in = new FileInputStream(_inFile);
        }

        if (_outFile == null)
          out = System.out;
        else
        {
          closeOut = true;
          out = new FileOutputStream(_outFile);
        }

        // The reader and writer wrappers are never closed here, so subclasses must flush the
        // writer themselves.
        invoke(new InputStreamReader(in), new OutputStreamWriter(out));
      }
      finally
      {
        if (closeIn)
          Closeables.close(in, true);

        if (closeOut)
          Closeables.close(out, true);
      }
    }

    abstract void invoke(Reader reader, Writer writer) throws Exception;
  }

  /**
   * Each input line is trimmed, then hashed with its own salt, and each hash is written followed
   * by the platform line separator.
   */
  @Parameters(commandDescription = "Apply bcrypt hash to every line of a file, or standard input")
  class BCryptCommand extends IOCommand
  {
    @Override
    void invoke(Reader reader, Writer writer) throws IOException
    {
      String line;
      String eol = System.getProperty("line.separator");

      BufferedReader input = new BufferedReader(reader);
      while ((line = input.readLine()) != null)
      {
        writer.write(BCrypt.hashpw(line.trim(), BCrypt.gensalt()));
        writer.write(eol);
      }

      // Required because `IOCommand` closes only the underlying stream and never flushes this
      // writer.
      writer.flush();
    }
  }

  @Parameters(commandDescription = "Print usage")
  class HelpCommand extends Command
  {
    @Parameter(description = "Commands")
    List<String> _commands;

    @Override
    public void invoke()
    {
      // With no arguments, the general usage is printed; otherwise each named command's usage is
      // printed in order.
      if (_commands == null)
        printUsage();
      else
        for (String command : _commands)
          printCommandUsage(command);
    }
  }

  public void execute(String[] args)
  {
    try
    {
      _commander.parse(args);

      String command = _commander.getParsedCommand();
      if (command != null)
      {
        // The first object registered for the parsed name is the `Command` instance whose fields
        // JCommander just filled.
        Command cmd = (Command) _commander.getCommands().get(command).getObjects().get(0);

        // A help flag prints that command's usage and exits with status 1 without running it.
        if (cmd.help)
        {
          printCommandUsage(command);
          System.exit(1);
        }

        cmd.invoke();
      }
      else
        printUsage();
    }
    catch (ParameterException ex)
    {
      // JCommander errors such as a missing required option or an unknown flag are shown with the
      // full usage.
      System.err.println("error: " + ex.getMessage());
      System.err.println("");
      printUsage();
      System.exit(1);
    }
    catch (UsageException ex)
    {
      System.err.println("error: " + ex.getMessage());
      System.exit(1);
    }
    catch (Exception ex)
    {
      // Unexpected failures print their message and a stack trace before exiting with status 1.
      System.err.println("error: " + ex.getMessage());
      System.err.println("");
      ex.printStackTrace();
      System.exit(1);
    }
  }

  private void printOptions()
  {
    JCommander jc = new JCommander(new MainCommand());
    jc.setProgramName("lb-guardian");

    StringBuilder sb = new StringBuilder();
    jc.usage(sb);
    String usage = sb.toString();

    // Drops the first line of JCommander's output, so only the option list appears under the
    // custom usage header.
    usage = usage.substring(usage.indexOf('\n'));
    System.err.println(usage);
  }

  private void printUsage()
  {
    System.err.println("Usage: lb web-client [options] command [command options]");
    printOptions();
    System.err.println("   Commands: ");

    // Each registered command name is padded to 23 characters so the descriptions line up in one
    // column.
    for (String command : _commander.getCommands().keySet())
      System.out.println("     " + LogUtils.padRight(23, ' ', command) + _commander.getCommandDescription(command));
  }

  private void printCommandUsage(String command)
  {
    StringBuilder sb = new StringBuilder();
    _commander.usage(command, sb);
    System.err.println(sb.toString());
  }
}
