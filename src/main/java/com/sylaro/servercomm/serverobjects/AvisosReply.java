/*
 * Reply holding one GETAVISOSREPLY string beside the common fields, printed by toString or shown
 * as "null".
 */
package com.sylaro.servercomm.serverobjects;

public class AvisosReply extends BasicServerReply{

	private static final long serialVersionUID = -8818178318393287124L;
 
	public String GETAVISOSREPLY;
	
	public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append("AvisosReply: ");
		sb.append(GETAVISOSREPLY!=null?GETAVISOSREPLY:"null");	
		return sb.toString();
	}
}
