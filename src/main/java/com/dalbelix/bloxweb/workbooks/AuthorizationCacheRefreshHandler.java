/*
 * On each response, parses the request bytes as an AddUsersRequest and refreshes the
 * authentication cache for the listed user ids in the realm configured for the service.
 */
package com.dalbelix.bloxweb.workbooks;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.TransformProtoBufHandler;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;

public class AuthorizationCacheRefreshHandler extends TransformProtoBufHandler {

	private String _realmName;

	@Override
	public void description(StringBuilder builder) {
		builder.append("authorization cache refresh handler");
	}

	@Override
	public void init(Section section, ServiceConfig config) {
		super.init(section, config);
		// Read once from the service parameter "realm"; init must run before any response is
		// transformed.
		_realmName = _service.getParameterValue("realm");
	}

	@Override
	protected void transformResponse(ProtoBufExchange exchange)
			throws InvalidProtocolBufferException {
		// Malformed request bytes throw InvalidProtocolBufferException out of the transform.
		Workbooks.AddUsersRequest usersReq = (Workbooks.AddUsersRequest.newBuilder().mergeFrom(
				exchange.getRequestBytes())).build();
		
		Utils.refreshAuthenticationCache(_service, _realmName, usersReq.getUserIdList());
	}

	@Override
	public void stop() {
	}
}
