/*
 * Decides which workspace a ConnectBlox call targets, given the service configuration and an
 * optional requested name.
 */
package com.dalbelix.bloxweb.connectblox;

import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;

public class ServicesUtil {
	private static String logPrefix = "ConnectBlox-Services";

	public static String getWorkspaceName(ServiceConfig config, Optional<String> workspaceName)
			throws HttpException {

		String serviceWorkspace = config.getWorkspaceString();

		// For example, with service workspace "a" and requested name "b", "b" is allowed only if a
		// "workspaces" parameter exists and the whole of "b" matches it as a regex. An absent
		// name, or the name "a" itself, returns "a".
		if (workspaceName.isPresent() && !workspaceName.get().equals(serviceWorkspace)) {

			if (!config.hasParameterKey("workspaces")
					|| !workspaceName.get().matches(config.getParameterValue("workspaces"))) {
				SystemDLogger.getLogger(logPrefix)
						.error("Workspace " + workspaceName.get() + " is not reachable by this service.");
				throw new HttpException(HttpServletResponse.SC_FORBIDDEN);
			}

			return workspaceName.get();

		} else
			return serviceWorkspace;

	}

}
