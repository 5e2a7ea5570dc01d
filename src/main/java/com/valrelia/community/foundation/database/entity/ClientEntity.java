/*
 * Holds one client row: its name, format and clientid, with constants naming the table and columns
 * that ClientManager uses to build its SQL.
 */
package com.valrelia.community.foundation.database.entity;

public class ClientEntity extends EntityBase{

	public static final String TABLE = "ClientEntity";

	public static final String NAME = "name";
	public static final String FORMAT = "format";
	public static final String CLIENTID = "clientid";
	
	public String name;
	public String format;
	public String clientid;
	
	public ClientEntity(String name, String format, String clientid)
	{
		this.name = name;
		this.format = format;
		this.clientid = clientid;
	}
}
