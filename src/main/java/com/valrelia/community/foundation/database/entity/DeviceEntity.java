/*
 * Holds the device row that DeviceManager reads and writes: a string device id, an int kept in the
 * senttoserver column and an int kept in the version column.
 */
package com.valrelia.community.foundation.database.entity;

public class DeviceEntity extends EntityBase{

	public static final String TABLE = "DeviceEntity";

	public static final String DEVICEID = "deviceid";
	public static final String ID_SENT = "senttoserver";
	public static final String APP_VERSION = "version";
	
	public String deviceid;
	public int senttoserver;
	public int version;
	
	public DeviceEntity(String deviceid, int senttoserver, int version)
	{
		this.deviceid = deviceid;
		this.senttoserver = senttoserver;
		this.version = version;
	}
}
