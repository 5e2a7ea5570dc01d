/*
 * Holds the database file name that ZDatabase passes to its open helper.
 */
package com.valrelia.community.foundation.database;

public class DBCONSTANTS
{
    public static final String DATABASE_NAME="CommunityDatabase";

}
