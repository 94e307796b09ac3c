/*
 * Common fields of server replies; MyHandler treats a null, empty or "OK" cod as success.
 */
package com.sylaro.servercomm.serverobjects;

import java.io.Serializable;

public abstract class BasicServerReply implements Serializable {
	private static final long serialVersionUID = 2565723100259158086L;

	public String cod;
	public String error;
	public String errorDesc;
	
	public String ERROR;
	
}
