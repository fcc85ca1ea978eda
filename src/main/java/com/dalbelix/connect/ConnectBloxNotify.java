package com.dalbelix.connect;

/**
 * Contains asynchronous notifications for the results of a ConnectBlox
 * request.
 */
public interface ConnectBloxNotify {
	
	/**
	 * Invoked when the ConnectBlox response is received.
	 * 
	 * @param response Response to a ConnectBlox request.
	 * 
	 * @see ConnectBlox.Response
	 */
	public void complete (ConnectBlox.Response response);
	
	/**
	 * Invoked if an exceptional state occurred while servicing the 
	 * ConnectBlox request.
	 * <p>
	 * It is important to note that <b>either</b> {@link #complete(ConnectBlox.Response)} 
	 * <b>is invoked or</b> {@link #exception(Throwable)} <b>is invoked, but 
	 * never both, and that it is invoked only <i>once</i></b>.
	 * 
	 * @param t Exception information.
	 */
	public void exception (Throwable t);
}
