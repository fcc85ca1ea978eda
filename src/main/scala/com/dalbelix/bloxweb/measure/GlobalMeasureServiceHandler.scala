package com.dalbelix.bloxweb.measure

import com.dalbelix.bloxweb.GlobalProtoBufHandler
import com.dalbelix.bloxweb.ProtoBufExchange
import com.dalbelix.bloxweb.config.Section
import com.dalbelix.bloxweb.service.ServiceConfig
import scala.collection.JavaConversions._

/**
 * A {@link GlobalProtoBufHandler} for combining MeasureService requests and
 * their responses.
 */
class GlobalMeasureServiceHandler extends GlobalProtoBufHandler {
  import MeasureProtocol.{ Request => M3Request }
  import MeasureProtocol.{ Response => M3Response }

  override protected def getRequestBuilder() = M3Request.newBuilder

  override protected def getResponseBuilder() = M3Response.newBuilder

  override def init(handlerConfig: Section, service: ServiceConfig) {
    super.init(handlerConfig, service)
  }

  /**
   * Merges a list of MeasureService requests and responses into a single
   * response. If all local responses contain no problem or only warnings, then
   * the following merging strategy is applied;
   *
   * <ul>
   *
   * <li>If all local responses contain a model, then the global response
   * contains any of the local response models. This is useful when all requests
   * are install requests.
   *
   * <li>If local responses contain reports and the report rows not requested,
   *   then these reports are concatenated.
   *
   * <li>If local responses contain reports and the respective report rows are
   *   requested, then reports are concatenated and row IDs are adjusted
   *   accordingly.
   *
   * <li>If local responses neither contain models nor reports, then the global
   *   response will contain an exception problem indicating the inconsistency
   *   in the local responses.
   *
   * </ul>
   */
  override protected def merge(
    globalExchange: ProtoBufExchange,
    exchanges: java.util.List[ProtoBufExchange]
  ): Unit = {
    val globalResponseBuilder = M3Response.newBuilder

    // A Set drops problems that are equal across several local responses.
    var problems = Set.empty[MeasureProtocol.Problem]
    var requests =
      exchanges map {
        case exchange => exchange.getRequestMessage.asInstanceOf[M3Request]
      }
    var responses =
      exchanges map {
        case exchange => exchange.getResponseMessage.asInstanceOf[M3Response]
      }

    responses foreach {
      localResponse =>
        if (localResponse.getProblemCount > 0) {
          problems ++= (localResponse.getProblemList)
        }
    }

    globalResponseBuilder.addAllProblem(problems)

    // Any ERROR problem skips combining, so the response carries only the problems.
    if (problems.isEmpty ||
        problems.forall(_.getSeverity != MeasureProtocol.Problem.Severity.ERROR)) {
      combineLocalResponses(globalResponseBuilder, requests.toList,
          responses.toList)
    }

    globalExchange.setResponseMessage(globalResponseBuilder.build)
  }

  private def combineLocalResponses(
    global: M3Response.Builder,
    requests: List[M3Request],
    responses: List[M3Response]
  ) {
    if (responses.forall(_.hasModel)) {
      val models = responses.map(response => response.getModel).toSet
      global.setModel(models.head)
    } else if (responses.forall(_.getReportCount > 0)) {
      combineLocalReports(global, requests, responses)
    }
    else if (!requests.forall(
      req => req.hasInstallRequest || req.getUpdateRequestCount > 0)) {
      val problem =
        Problem(Problem.Exception, Problem.Error,
          "Report instances are inconsistent in their response contents.")
      global.addProblem(problem.toProtoBuf)
    }
  }

  private def combineLocalReports(
    global: M3Response.Builder,
    requests: List[M3Request],
    responses: List[M3Response]
  ) {
    var offsetMap = collection.mutable.Map[Int, Long]()
    var reportMap =
      collection.mutable.Map[Int, collection.mutable.Map[Int, java.io.ByteArrayOutputStream]]()

    for ((localRequest, localResponse) <- requests.zip(responses)) {
      for (report <- Range(0, localResponse.getReportCount)) {
        if (!offsetMap.contains(report)) {
          offsetMap.put(report, 0)
        }
        val offset = offsetMap(report)
        var newOffset = 0l

        if (!reportMap.contains(report)) {
          reportMap.put(report, collection.mutable.Map())
        }
        val columnMap = reportMap(report)

        val localReport = localResponse.getReport(report)
        val rowNumbers =
          // Report index i is also used as the index of the query request, so each request needs
          // at least as many query requests as its response has reports.
          localRequest.getQueryRequest(report).getReturnRowNumbers

        for (i <- Range(0, localReport.getReportColumnCount)) {
          val srcColumn = localReport.getReportColumn(i)
          if (!columnMap.contains(i)) {
            columnMap.put(i, new java.io.ByteArrayOutputStream())
          }
          val tgtColumn = columnMap(i)

          // When row numbers are requested, every even-indexed column is read as an IntColumn of
          // row IDs and shifted by this report's running offset. Odd-indexed columns are copied as
          // they are.
          if (rowNumbers && (i % 2 == 0)) {
            newOffset = math.max(newOffset,
              shiftRows(srcColumn.getIntColumn(), tgtColumn, offset))
          } else {
            // Concatenated serialized protobuf messages parse as one merged message, so appending
            // each response's column bytes here makes mergeFrom later append their repeated values
            // in response order.
            tgtColumn.write(srcColumn.toByteArray)
          }
        }
        // The offset grows by the largest raw row ID in this response. For example, rows 1, 3, 5
        // move the offset from 0 to 5, and the next response's rows 1, 2 become 6, 7.
        offsetMap.put(report, offset + newOffset)
      }
    }

    // Keys were inserted from 0 without gaps, so indexing 0 until size restores report order,
    // which the unordered mutable Map would not.
    for (i <- Range(0, reportMap.size)) {
      val map = reportMap(i)
      val globalReport = MeasureProtocol.Report.newBuilder

      for (j <- Range(0, map.size)) {
        val column = map(j)
        globalReport.addReportColumn(
          MeasureProtocol.Column.newBuilder.mergeFrom(column.toByteArray))
      }
      global.addReport(globalReport)
    }
  }

  private def shiftRows(
    srcColumn: MeasureProtocol.IntColumn,
    tgtColumn: java.io.ByteArrayOutputStream,
    offset: Long
  ): Long = {
    var newOffset = 0l
    val rowColumn = MeasureProtocol.IntColumn.newBuilder

    for (row <- srcColumn.getValueList) {
      newOffset = math.max(newOffset, row)
      rowColumn.addValue(offset + row)
    }
    val newColumn =
      MeasureProtocol.Column.newBuilder.setIntColumn(rowColumn).build

    tgtColumn.write(newColumn.toByteArray)

    newOffset
  }
}
