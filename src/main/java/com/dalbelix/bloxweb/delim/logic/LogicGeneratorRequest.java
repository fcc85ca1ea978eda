/*
 * Carries everything a logic generator needs: the environment, the file binding, the HTTP method,
 * the block name, the data and error files, error handling, the file mode, the IDB import flag, an
 * optional logger and the dense-export flag. Several getters fall back to values in the binding
 * when an explicit option is absent. The nested Builder enforces the required fields before
 * construction.
 */
package com.dalbelix.bloxweb.delim.logic;

import com.dalbelix.bloxweb.delim.FileBinding;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.net.HttpMethod;

import java.io.File;
import java.util.Optional;

/**
 * Request information needed by the logic generators.
 */
public final class LogicGeneratorRequest {

  final Environment _env;

  final FileBinding _binding;

  final HttpMethod _method;

  final String _blockName;


  final File _dataFile;

  final Optional<Logger> _logger;

  final Optional<File> _errorFile;


  final boolean _abortOnError;


  /**
   * When absent, getRawFileMode falls back to the file definition's own mode.
   */
  final Optional<String> _fileMode;

  /**
   * When absent, ignoreIDBOnImport falls back to the setting in the binding's proto.
   */
  final Optional<Boolean> _ignoreIDBOnImport;

  final boolean _denseExport;

  public LogicGeneratorRequest(Environment env, FileBinding bind,
      HttpMethod httpMethod, String blockName, boolean abortOnError,
      File file, Optional<File> errorFile, Optional<String> fileMode,
      Optional<Boolean> ignoreIDBOnImport, Optional<Logger> logger, boolean denseExport) {
    this._env = env;
    this._binding = bind;
    this._method = httpMethod;
    this._blockName = blockName;
    this._dataFile = file;
    this._errorFile = errorFile;
    this._abortOnError = abortOnError;
    this._fileMode = fileMode;
    this._ignoreIDBOnImport = ignoreIDBOnImport;
    this._logger = logger;
    this._denseExport = denseExport;
  }

  public boolean ignoreIDBOnImport() {
    // An explicitly supplied value always overrides the binding's setting, even when it is false.
    if (_ignoreIDBOnImport.isPresent()) {
      return _ignoreIDBOnImport.get();
    } else {
      return _binding.getProto().getIgnoreIdbOnImport();
    }
  }

  public boolean isExport() {
    // Only GET counts as export. POST, PUT and any other method are treated as import by isImport.
    return _method == HttpMethod.GET;
  }

  public boolean isImport() {
    return !isExport();
  }

  public boolean isGET() {
    return _method == HttpMethod.GET;
  }

  public boolean isPOST() {
    return _method == HttpMethod.POST;
  }

  public boolean isPUT() {
    return _method == HttpMethod.PUT;
  }

  public String getRawFileMode() {
    if (_fileMode.isPresent()) {
      return _fileMode.get();
    }
    return _binding.getFileDefinition().getFileMode();
  }

  public String getFileMode() {
    // Escapes double quotes with a backslash, so a mode of quote=" becomes quote=\". Validation,
    // in contrast, uses the raw form.
    return getRawFileMode().replace("\"", "\\\"");
  }

  /**
   * Mutable builder with public fields. Unset optionals default to empty and the flags default to
   * false.
   */
  public static class Builder {

    public Environment env = null;

    public FileBinding binding = null;

    public HttpMethod method = null;

    public String blockName = null;

    public File dataFile = null;

    public Optional<File> errorFile = Optional.empty();

    public boolean abortOnError = false;

    public Optional<String> fileMode = Optional.empty();

    public Optional<Boolean> ignoreIDBOnImport = Optional.empty();

    public Optional<Logger> logger = Optional.empty();

    public boolean denseExport = false;

    public LogicGeneratorRequest build() {
      // env, binding, method, blockName and dataFile are mandatory. The first one that is missing
      // raises IllegalStateException.
      if (env == null) {
        throw new IllegalStateException("Environment must be set.");
      }
      if (binding == null) {
        throw new IllegalStateException("Binding must be set.");        
      }
      if (method == null) {
        throw new IllegalStateException("Method must be set.");        
      }
      if (blockName == null) {
        throw new IllegalStateException("BlockName must be set.");        
      }
      if (dataFile == null) {
        throw new IllegalStateException("DataFile must be set.");        
      }
      // abortOnError comes before dataFile here, matching the constructor's parameter order.
      return new LogicGeneratorRequest(env, binding, method, blockName,
          abortOnError, dataFile, errorFile, fileMode, ignoreIDBOnImport, logger, denseExport);
    }
  }

}
