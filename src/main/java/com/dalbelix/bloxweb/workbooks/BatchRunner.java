/*
 * Builds a batch spec that instantiates one workbook template for every combination of entity
 * values. run fetches the template's entity names and the template itself from workbook services,
 * then queries each entity's refmode values in one read-only transaction on the context workspace.
 * It forms the Cartesian product of those values and maps each combination onto the template's
 * position-access templates in order. Each instantiation becomes a call statement in one sequence,
 * which is returned as a single ImportProtoBuf command inside an already completed future. When
 * the batch's execute flag is set, each instantiation is also posted right away.
 */
package com.dalbelix.bloxweb.workbooks;

import com.beust.jcommander.internal.Lists;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.bloxweb.batch.Batch.Spec;
import com.dalbelix.bloxweb.batch.Batch.StmSeq;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.ProtobufServiceClient;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.bloxweb.workbooks.Workbooks.BatchRequest;
import com.dalbelix.bloxweb.workbooks.Workbooks.BatchResponse;
import com.dalbelix.bloxweb.workbooks.Workbooks.PositionAccessTemplate;
import com.dalbelix.bloxweb.workbooks.Workbooks.TemplateEntitiesList;
import com.dalbelix.bloxweb.workbooks.Workbooks.TemplateEntitiesQuery;
import com.dalbelix.bloxweb.workbooks.Workbooks.TemplateInstantiation;
import com.dalbelix.bloxweb.workbooks.Workbooks.Workbook;
import com.dalbelix.bloxweb.workbooks.Workbooks.WorkbookList;
import com.dalbelix.bloxweb.workbooks.Workbooks.WorkbookTemplate;
import com.dalbelix.bloxweb.workbooks.Workbooks.WorkbookTemplateList;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.BloxCommand.Column;
import com.dalbelix.connect.BloxCommand.Command;
import com.dalbelix.connect.BloxCommand.CommandResponse;
import com.dalbelix.connect.BloxCommand.GlobalPredicateName;
import com.dalbelix.connect.BloxCommand.ImportProtoBuf;
import com.dalbelix.connect.BloxCommand.PredicateName;
import com.dalbelix.connect.BloxCommand.QueryPredicate;
import com.dalbelix.connect.ConnectBlox.Request;
import com.dalbelix.connect.ConnectBlox.Response;
import com.dalbelix.connect.ConnectBlox.Transaction;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

public class BatchRunner {
	public BatchRunner(BatchRequest batch, WorkbooksContext ctx) {
		_batch = batch;
		_ctx = ctx;

		if (_ctx.getDebug())
			_logger.setLevel("DEBUG");
	}

	WorkbooksContext _ctx;
	BatchRequest _batch;

	Logger _logger = Utils.getLogger(BatchRunner.class.getSimpleName(), true);

	/**
	 * Fetches the template list for the batch's template id and returns its first entry; an empty
	 * list makes getTemplates(0) throw, which run reports as WB_BATCH_EXEC_FAILED.
	 */
	private WorkbookTemplate getTemplate() throws InterruptedException,
			ExecutionException, ServiceClientException,
			InvalidProtocolBufferException {
		ServiceConnector connector = ServiceConnector.create();
		connector.setTransport(ClientConfigUtils.getTCPTransport());
		ProtobufServiceClient client = connector.setURI(
				_ctx.getURLRegistry().getTemplateURL(_batch.getTemplateId()))
				.createProtobufClient();

		ProtoBufExchange exchange = new ProtoBufExchange(
				WorkbookTemplateList.newBuilder(), Optional.empty());

		// Blocks until the exchange completes; the response is then reparsed from its bytes into a
		// typed list.
		client.getMessage(exchange).get();

		WorkbookTemplateList templates = WorkbookTemplateList.newBuilder()
				.mergeFrom(exchange.getResponseMessage().toByteString())
				.build();
		return templates.getTemplates(0);
	}

	public ListenableFuture<Iterable<BloxCommand.Command>> run() {
		try {
			List<String> entityNames = getEntities();
			WorkbookTemplate template = getTemplate();

			Transaction.Builder req = Transaction.newBuilder()
					.setWorkspace(_ctx.getWorkspace().getName()).setReadonly(true);

			// One query command per entity name, in order, so the transaction's command responses
			// line up with entityNames.
			for (String predicate : entityNames) {
				Command cmd = Command.newBuilder()
						.setQueryPredicate(
								QueryPredicate
										.newBuilder()
										.setPredicate(
												PredicateName
														.newBuilder()
														.setGlobalName(
																GlobalPredicateName
																		.newBuilder()
																		.setQualifiedName(
																				predicate))))
						.build();
				req.addCommand(cmd);
			}

			Spec.Builder spec = Spec.newBuilder();
			Request.Builder reqBuilder = Request.newBuilder().setTransaction(req);
			Workbooks.BatchResponse.Builder batchResponseBuilder = BatchResponse
					.newBuilder();

			Response resp = ConnectBloxUtils.call(reqBuilder.build());
			// This ServiceException passes through the catch below unchanged, keeping its own
			// code.
			if (resp.hasException()) {
				_logger.debug("Exception:" + resp.getException());
				throw Utils.createServiceEx(
						500,
						"WB_BATCH_FETCH_ENTITIES_FAILED",
						"Failed to retrieve entities: "
								+ resp.getException());
			}

			List<List<String>> entityIds = Lists.newArrayList();
			for (CommandResponse r : resp.getTransaction().getCommandList()) {

				// Reads the refmode values of the first column. String refmodes are copied and
				// int64 refmodes become decimal strings. Any other type yields an empty list,
				// which makes the whole product empty.
				Column c = r.getQueryPredicate().getRelation().getColumn(0)
						.getEntityColumn().getRefmodeValues();
				List<String> ids = com.google.common.collect.Lists
						.newArrayList();
				if (c.hasStringColumn())
					ids.addAll(c.getStringColumn().getValuesList());
				else if (c.hasInt64Column()) {
					for (Long val : c.getInt64Column().getValuesList()) {
						ids.add(val.toString());
					}
				}

				entityIds.add(ids);
			}

			// Example: [[a,b],[1,2,3]] gives six combinations: [a,1], [a,2], [a,3], [b,1], [b,2],
			// [b,3].
			List<List<String>> instantiationValues = cartesianProduct(entityIds);

			StmSeq.Builder workbooksBlock = StmSeq.newBuilder();
			for (List<String> instantiationValue : instantiationValues) {
				Workbooks.TemplateInstantiation.Builder ti = Workbooks.TemplateInstantiation
						.newBuilder();

				// Position templates take values in order. More templates than values fails with
				// WB_BATCH_TOO_MANY_POSITIONS, while surplus values are ignored. Without position
				// templates, the instantiation carries only the template id.
				if (template.hasPositionAccessTemplates()
						&& (template.getPositionAccessTemplates()
								.getPositionAccessCount() > 0)) {
					List<Workbooks.PositionAccessTemplate> positionTemplates = template
							.getPositionAccessTemplates()
							.getPositionAccessList();
					int index = 0;

					for (PositionAccessTemplate pt : positionTemplates) {
						if (index >= instantiationValue.size()) {
							throw Utils.createServiceEx(
									500,
									"WB_BATCH_TOO_MANY_POSITIONS",
									"More positions in templates than values to instantiate");
						}
						Workbooks.Level l = pt.getLevel();
						Workbooks.PositionIdentifier.Builder posId = Workbooks.PositionIdentifier
								.newBuilder();
						posId.setLevel(l);
						posId.setValue(instantiationValue.get(index++));
						ti.addValues(posId);
					}
				}
				ti.setTemplateId(_batch.getTemplateId());
				// With execute set, each instantiation is also posted now, blocking per call, and
				// the returned workbook is added to the response builder.
				if (_batch.getExecute()) {
					Workbooks.Workbook w = instantiate(ti.build());
					batchResponseBuilder.addWorkbooks(w);
				}
				// The statement calls the instantiate-template service with the instantiation
				// printed as JSON.
				Batch.CallProto.Builder proto = Batch.CallProto.newBuilder();
				proto.setService(_ctx.getURLRegistry()
						.getInstantiateTemplateURL());
				proto.setEncoding(Batch.ProtoBufEncoding.JSON);
				proto.setInput(Batch.Input.newBuilder().setText(
						Utils.printJson(ti.build())));
				workbooksBlock.addStm(Batch.Stm
						.newBuilder()
						.setSimple(
								Batch.StmSimple.newBuilder().setCallProto(
										proto)));
			}

			spec.setStm(Batch.Stm.newBuilder().setSeq(workbooksBlock));
			// The serialized Spec is wrapped for import under protocol "batch" and type name
			// "Spec".
			Command command = Command
					.newBuilder()
					.setImportProtobuf(
							ImportProtoBuf.newBuilder().setProtocol("batch")
									.setTypeName("Spec")
									.setMessage(spec.build().toByteString()))
					.build();

			return Futures.immediateFuture(ImmutableList.of(command));
		} catch (ServiceException se) {
			throw se;
		} catch (Exception e) {
			throw Utils.createServiceEx(500,
					"WB_BATCH_EXEC_FAILED", "Batch Runner Failed: "
							+ e.getMessage());
		}
	}

	/**
	 * Empty input gives an empty result, as does any empty inner list. Order follows the inputs,
	 * with the last list varying fastest.
	 */
	List<List<String>> cartesianProduct(List<List<String>> sequences) {
		List<List<String>> cartesianProduct = Lists.newArrayList();

		if (sequences.size() > 0) {

			List<String> firstElementList = sequences.get(0);

			for (String firstElementElement : firstElementList) {
				List<String> newElement = Lists.newArrayList();
				newElement.add(firstElementElement);
				cartesianProduct.add(Lists.newArrayList(newElement));
			}

			// Process all lists after the first one
			for (int i = 1; i < sequences.size(); i++) {
				cartesianProduct = incrementalProduct(cartesianProduct,
						sequences.get(i));
			}
		}

		return cartesianProduct;
	}

	/**
	 * Extends each partial tuple with every element of sequence, copying the tuple so results
	 * share no lists. Example: [[a],[b]] with [1,2] gives [a,1], [a,2], [b,1], [b,2].
	 */
	List<List<String>> incrementalProduct(
			List<List<String>> partialCartesianProduct, List<String> sequence) {
		List<List<String>> product = Lists.newArrayList();

		for (List<String> partialProductElement : partialCartesianProduct) {
			for (String sequenceElement : sequence) {
				List<String> newProductElement = Lists
						.newArrayList(partialProductElement);
				newProductElement.add(sequenceElement);
				product.add(newProductElement);
			}
		}

		return product;
	}

	/**
	 * Posts the instantiation, blocks for the reply and returns the first workbook in the returned
	 * list.
	 */
	private Workbook instantiate(TemplateInstantiation ti)
			throws InterruptedException, ExecutionException,
			ServiceClientException, InvalidProtocolBufferException {
		ServiceConnector connector = ServiceConnector.create();
		connector.setTransport(ClientConfigUtils.getTCPTransport());

		ProtobufServiceClient client = connector.setURI(
				_ctx.getURLRegistry().getInstantiateTemplateURL())
				.createProtobufClient();

		ProtoBufExchange exchange = new ProtoBufExchange(ti,
				WorkbookList.newBuilder());

		client.postMessage(exchange).get();

		WorkbookList.Builder wklist = WorkbookList.newBuilder()
				.mergeFrom(exchange.getResponseMessage().toByteString());

		return wklist.getWorkbooks(0);
	}

	/**
	 * The returned order of entity names fixes the order of the product's columns, and so which
	 * position each value fills.
	 */
	private List<String> getEntities() throws InterruptedException,
			ExecutionException, ServiceClientException,
			InvalidProtocolBufferException {
		ServiceConnector connector = ServiceConnector.create();
		connector.setTransport(ClientConfigUtils.getTCPTransport());
		ProtobufServiceClient client = connector.setURI(
				_ctx.getURLRegistry().getEntitiesListURL())
				.createProtobufClient();
		TemplateEntitiesQuery req = TemplateEntitiesQuery.newBuilder()
				.setTemplateId(_batch.getTemplateId()).build();
		ProtoBufExchange exchange = new ProtoBufExchange(req,
				TemplateEntitiesList.newBuilder());
		client.postMessage(exchange).get();
		TemplateEntitiesList tl = TemplateEntitiesList.newBuilder()
				.mergeFrom(exchange.getResponseMessage().toByteString())
				.build();
		return tl.getEntityNamesList();
	}
}
