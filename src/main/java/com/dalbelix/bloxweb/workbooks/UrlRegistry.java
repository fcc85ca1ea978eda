/*
 * Builds the URL strings for one workbook application's services from the application prefix given
 * at construction. The constructor derives a public base URL and an internal URL from fixed
 * localhost hosts plus getWorkbookPrefix. Every other method appends a fixed path or query to one
 * of these, or to the host-less workbook prefix for the async variants, and uses the plural "s"
 * collection form for the root workbook.
 */
package com.dalbelix.bloxweb.workbooks;

import com.dalbelix.bloxweb.util.GzipUtils;

import java.io.UnsupportedEncodingException;

public class UrlRegistry
{
  private static final String _txn = "/txn";
  private static final String _tdx = "/dynamicTDX/";

  private final String _app;
  private final String _baseUrl;
  private final String _internalUrl;

  public UrlRegistry(String app) {
    this._app = app;
    this._baseUrl = "http://localhost:8080" + getWorkbookPrefix();
    this._internalUrl = getInternalTransport() + getWorkbookPrefix();
  }

  public String getPrefix() {
    return _app;
  }

  public String getInternalTransport() {
    return "http://localhost:55183";
  }

  public String getWorkbookPrefix() {
    return _app + "/workbook";
  }

  public String tdxUrl(String result, String tdxLogic) throws UnsupportedEncodingException {
    String resultPrefix = internalPrefix(result);

    return packBinding(resultPrefix, tdxLogic);
  }


  public String asyncTdxUrl(String result, String tdxLogic) throws UnsupportedEncodingException {
    String resultPrefix = asyncInternalPrefix(result);

    return packBinding(resultPrefix, tdxLogic);
  }


  /**
   * Puts the packed TDX logic into file_binding and adds two fixed flags, giving
   * <prefix>/dynamicTDX/?file_binding=...&dyntdx_packed=true&tdx_dense=true.
   */
  public String packBinding(String resultPrefix, String tdxLogic) throws UnsupportedEncodingException {
    return resultPrefix + _tdx + "?"
        + "file_binding=" +  GzipUtils.pack(tdxLogic)
        + "&dyntdx_packed=true"
        + "&tdx_dense=true";
  }

  public String packPluginLogic(String logic) throws UnsupportedEncodingException {
    return "plugin_logic=" + GzipUtils.pack(logic);
  }


  /**
   * With internal URL X/workbook, "root" gives X/workbooks/txn and "w1" gives X/workbook-w1/txn;
   * equals is called on the name, so a null name is not accepted here.
   */
  public String txnUrl(String workbookName) {
    String result = _internalUrl + "-" + workbookName + _txn;

    if (workbookName.equals("root")) {
      result = _internalUrl +"s" + _txn;
    }

    return result;
  }

  public String asyncTxnUrl(String workbookName) {
    // Same root rule as txnUrl, but built on the workbook prefix alone, so the result carries no
    // host.
    String result = getWorkbookPrefix() + "-" + workbookName + _txn;

    if (workbookName.equals("root")) {
      result = getWorkbookPrefix() +"s" + _txn;
    }

    return result;
  }


  public String getInitURL() {
    return _internalUrl + "s-init";
  }

  public String getInitTemplateURL() {
    return _internalUrl + "-templates-init";
  }

  public String getInstantiateTemplateURL() {
    return _internalUrl + "-template-instantiation";
  }

  public String getInitInstantiationURL() {
    return _internalUrl + "-template-instantiation-init";
  }

  public String getEntitiesListURL() {
  	return _internalUrl + "s-template-entities";
  }
    
  public String getTemplateURL(String template_id) {
    return _baseUrl + "-templates" +"?template_id=" + template_id;
  }

  public String getCRIURL() {
    return internalPrefix(null) + "/CRImplementation";
  }

  /**
   * A null or "root" discriminator selects the plural collection URL ending in "s"; any other
   * value is appended after a hyphen, so "w1" gives X/workbook-w1. tdxUrl and the CRI, refresh and
   * commit URLs all rely on this mapping.
   */
  private String internalPrefix(String discriminator) {
    String result = _internalUrl + "-" + discriminator;

    if (discriminator == null || discriminator.equals("root")) {
      result = _internalUrl +"s";
    }

    return result;
  }

  private String asyncInternalPrefix(String discriminator) {
    String result = getWorkbookPrefix() + "-" + discriminator;

    if (discriminator == null || discriminator.equals("root")) {
      result = getWorkbookPrefix() +"s";
    }

    return result;
  }


  public String getRefreshURL() {
    return internalPrefix(null) + "/refresh";
  }

  public String getCommitURL() {
    return internalPrefix(null) + "/commit";
  }

  public String getRefreshSignalURL() {
    return _internalUrl + "s-signal-refresh";
  }

  public String getCommitSignalURL() {
    return _internalUrl + "s-signal-commit";
  }



}
