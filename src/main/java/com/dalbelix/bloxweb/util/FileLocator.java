package com.dalbelix.bloxweb.util;

import java.io.File;

public class FileLocator
{
  /**
   * Null when the variable is unset; locate then resolves relative paths against the working
   * directory, because a null parent makes File use the child path alone.
   */
  public final static String LB_WEBSERVER_HOME = System.getenv("LB_WEBSERVER_HOME");

  /**
   * Returns a File object for the given path. If the passed
   * path is not absolute it's resolved under LB_WEBSERVER_HOME, otherwise
   * the passed path is used.
   */
  public static File locate(String path)
  {
    File file = new File(path);
    if(!file.isAbsolute()){
      file = new File(LB_WEBSERVER_HOME, path);
    }
    return file;
  }
}
