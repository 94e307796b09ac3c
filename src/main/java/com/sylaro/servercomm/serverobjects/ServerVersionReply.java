/*
 * Reply with LASTVERSION and CRITICALVERSION integers, both 0 unless set.
 */
package com.sylaro.servercomm.serverobjects;

public class ServerVersionReply extends BasicServerReply {

	private static final long serialVersionUID = -2191833579613164738L;
	public int LASTVERSION = 0;
	public int CRITICALVERSION=0;

}
