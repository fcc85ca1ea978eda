package com.dalbelix.bloxweb.connectblox;

import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;

public class ServicesUtil {
	private static String logPrefix = "ConnectBlox-Services";

	/**
	 * Returns the service's own workspace unless a different one is asked for. That one must fully
	 * match the "workspaces" regex, e.g. "ws-.*" allows "ws-a" but not "x-ws-a".
	 */
	public static String getWorkspaceName(ServiceConfig config, Optional<String> workspaceNameBuilder)
			throws HttpException {

		String countLogicWorkspace = config.getWorkspaceString();

		if (workspaceNameBuilder.isPresent() && !workspaceNameBuilder.get().equals(countLogicWorkspace)) {

			if (!config.hasParameterKey("workspaces")
					|| !workspaceNameBuilder.get().matches(config.getParameterValue("workspaces"))) {
				((Logger) SystemDLogger.getLogger(logPrefix))
						.error("Workspace " + workspaceNameBuilder.get() + " is not reachable by this service.");
				// A missing "workspaces" parameter also denies every other workspace.
				throw new HttpException(HttpServletResponse.SC_FORBIDDEN);
			}

			return workspaceNameBuilder.get();

		} else
			return countLogicWorkspace;

	}

}
