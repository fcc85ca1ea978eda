/*
 * Checked exception for rejected delimited-transaction operations, such as disposed transactions
 * or inconsistent parts.
 */
package com.dalbelix.bloxweb.delim;

public class DelimTransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	public DelimTransactionException(String message) {
		super(message);
	}
	
	public DelimTransactionException(String message, Throwable t) {
		super(message, t);
	}
}
