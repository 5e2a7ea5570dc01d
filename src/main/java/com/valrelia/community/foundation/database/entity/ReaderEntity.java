/*
 * Holds a reader's account details (email, password, names, phone number and reader id) plus two
 * int settings, syncon3g and enable.
 */
package com.valrelia.community.foundation.database.entity;

public class ReaderEntity extends EntityBase{

	public static final String TABLE = "ReaderEntity";

	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	/**
	 * Column names use camelCase (firstName, lastName) while the fields are lower case, so the two
	 * spellings cannot be swapped for each other.
	 */
	public static final String FIRSTNAME = "firstName";
	public static final String LASTNAME = "lastName";
	public static final String PHONENO = "phoneno";
	public static final String READERID = "readerId";
	/**
	 * The constant is called WIFIONLY, but its value and the matching field are both syncon3g, so
	 * the column and field keep that name.
	 */
	public static final String WIFIONLY = "syncon3g";
	public static final String ENABLE = "enable";
	
	public String email;
	public String firstname;
	public String lastname;
	public String password;
	public String phoneno;
	public String readerid;
	public int syncon3g;
	public int enable;
	
	public ReaderEntity(String email, String firstname, String lastname, String password, String phoneno, String readerid, int syncon3g, int enable)
	{
		this.email = email;
		this.firstname = firstname;
		this.lastname = lastname;
		this.password = password;
		this.phoneno = phoneno;
		this.readerid = readerid;
		this.syncon3g = syncon3g;
		this.enable = enable;
		
	}
}
