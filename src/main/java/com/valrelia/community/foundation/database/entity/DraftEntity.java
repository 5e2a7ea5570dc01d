/*
 * Pairs an endpoint string with a request XML string, the two columns of one DraftEntity row.
 */
package com.valrelia.community.foundation.database.entity;

public class DraftEntity extends EntityBase{

	public static final String TABLE = "DraftEntity";

	public static final String ENDPOINT = "endpoint";
	public static final String REQUESTXML = "requestxml";
	
	public String endpoint;
	public String requestxml;
	
	public DraftEntity(String endpoint, String requestxml)
	{
		this.endpoint = endpoint;
		this.requestxml = requestxml;
	}
}
