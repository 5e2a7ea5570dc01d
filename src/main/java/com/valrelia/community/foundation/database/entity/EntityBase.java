/*
 * Gives every entity a rowid, which stays 0 until a query fills it.
 */
package com.valrelia.community.foundation.database.entity;

public class EntityBase {

	public int rowid;
}
