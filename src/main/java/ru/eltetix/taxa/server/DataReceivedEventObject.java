/*
 * Base event for data that arrives from the server, with an optional error. A null error means
 * success, which isSucceeded reports.
 */
package ru.eltetix.taxa.server;

import java.util.EventObject;

public class DataReceivedEventObject extends EventObject {

	protected DataReceivedEventObject(Object source) {
		super(source);
	}
	
	public DataReceivedEventObject(Object source, Exception error) {
		this(source);
		mError = error;
	}

	
	private Exception mError;
	public boolean isSucceeded(){
		return mError==null;
	}

	public Exception getError() {
		return mError;
	}


}
