package com.dalbelix.bloxweb.measure.protobuf;

import com.dalbelix.bloxweb.measure.MeasureProtocol;

import java.util.Arrays;

/**
 * Utility class for specifying Measure Requests.
 */
public abstract class MeasureRequestSpec extends ExtendedMeasureSpec
{

  public static MeasureProtocol.Request installRequest(MeasureProtocol.InstallRequest installRequest) {
    assert installRequest != null;
    return MeasureProtocol.Request.newBuilder().setInstallRequest(installRequest).build();
  }

  /**
   * The built Request holds exactly one query request.
   */
  public static MeasureProtocol.Request request(MeasureProtocol.QueryRequest queryReq) {
    assert queryReq != null;
    return MeasureProtocol.Request.newBuilder().addQueryRequest(queryReq).build();
  }

  /**
   * The install request carries a single expression.
   */
  public static MeasureProtocol.InstallRequest install(MeasureProtocol.MeasureExpr measureExpr) {
    assert measureExpr != null;
    return MeasureProtocol.InstallRequest.newBuilder().addMeasureExpr(measureExpr).build();
  }

  /**
   * Report name must be non-empty; zero expressions are allowed and give a query with no measures.
   */
  public static MeasureProtocol.Request queryRequest(String reportName, MeasureProtocol.MeasureExpr... measureExprList) {
    assert reportName != null;
    assert reportName.length() > 0;
    assert measureExprList != null;
    return request(query(reportName, measureExprList));
  }

  /**
   * rowLimit must be zero or more, and its value is stored as the query's row limit.
   */
  public static MeasureProtocol.QueryRequest query(String reportName, long rowLimit, MeasureProtocol.MeasureExpr... measureExprList) {
    assert reportName != null;
    assert reportName.length() > 0;
    assert rowLimit>=0;
    assert measureExprList != null;
    return MeasureProtocol.QueryRequest.newBuilder().setReportName(reportName).setRowLimit(rowLimit).addAllMeasure(Arrays.asList(measureExprList)).build();
  }

    /**
     * Creates a new query request. A query request is used to run a report already installed
     * in the Measure Service.
     * @param reportName The name of the report specified by the measureExprList argument that must already be
     *                   installed in the Measure Service.
     * @param measureExprList The expressions whose values you want returned by the request
     * @return The new query request.
     */
  public static MeasureProtocol.QueryRequest query(String reportName, MeasureProtocol.MeasureExpr... measureExprList) {
    assert (reportName != null);
    assert (reportName.length() > 0);
    assert (measureExprList != null);
    // Unlike the overload taking rowLimit, this sets no row limit.
    return MeasureProtocol.QueryRequest.newBuilder().setReportName(reportName).addAllMeasure(Arrays.asList(measureExprList)).build();
  }

}
