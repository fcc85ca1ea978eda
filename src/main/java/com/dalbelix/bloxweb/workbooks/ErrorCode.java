/*
 * Error code strings for failed branch creation of workbooks, templates and template instances.
 */
package com.dalbelix.bloxweb.workbooks;

public class ErrorCode {
	static public final String WORKBOOK_CREATE_BRANCH = "WB_CREATE_BRANCH_FAILED";
	static public final String TEMPLATE_CREATE_BRANCH = "WORKBOOK_TEMPLATE";
	static public final String TEMPLATE_INSTANCE_CREATE_BRANCH = "WBT_CREATE_BRANCH_FAILED";
}
