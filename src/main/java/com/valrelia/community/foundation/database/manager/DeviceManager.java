/*
 * Stores and loads the device record through a ZDatabase using hand-built SQL. save chooses
 * between UPDATE and INSERT by looking up the entity's rowid, and get builds an entity from the
 * first row only.
 */
package com.valrelia.community.foundation.database.manager;

import android.database.Cursor;

import com.valrelia.community.foundation.database.ZDatabase;
import com.valrelia.community.foundation.database.entity.DeviceEntity;

public class DeviceManager {

	private ZDatabase database;

	public DeviceManager(ZDatabase database) {
		this.database = database;
	}

	/**
	 * A freshly built DeviceEntity keeps the default rowid 0, so it updates only if a row with
	 * rowid 0 exists and otherwise inserts; pass an entity returned by get to update the stored
	 * row.
	 */
	public void save(DeviceEntity device) {
		// Check if instance already exists
		String sql = "SELECT " + DeviceEntity.DEVICEID + " FROM "
				+ DeviceEntity.TABLE + " WHERE rowid =" + device.rowid;
		database.open();
		Cursor results = database.rawQuery(sql);

		if (results != null && results.moveToFirst()) {
			// Row exists. Update
			sql = "UPDATE " + DeviceEntity.TABLE + " SET "
					+ DeviceEntity.DEVICEID + "='" + device.deviceid + "', "
					+ DeviceEntity.ID_SENT + "='" + device.senttoserver+"', "+
					DeviceEntity.APP_VERSION+"='" + device.version+"' WHERE rowid ="+device.rowid;
			database.execSQL(sql);
		} else {
			// Row does not exist.
			sql = "INSERT INTO "
					+ DeviceEntity.TABLE
					+ " ("
					+ DeviceEntity.DEVICEID
					+ ", "
					+ DeviceEntity.ID_SENT
					+ ", "
					+ DeviceEntity.APP_VERSION
					+ ") "
					+ "VALUES ('"
					+ device.deviceid
					+ "', '"
					+ device.senttoserver
					+ "', '"
					+ device.version
					+ "' "
					+ ")";
			database.execSQL(sql);
		}

		// Close db resources
		if (results != null) {
			results.close();
		}
		database.close();
	}

	/**
	 * Returns null when the table is empty or the query gives no cursor; otherwise only the first
	 * row is read, with rowid taken from column 0.
	 */
	public DeviceEntity get() {
		DeviceEntity devEnt = null;

		database.open();

		String query = "SELECT rowid, " + DeviceEntity.DEVICEID + ", "
				+ DeviceEntity.ID_SENT + ", " + DeviceEntity.APP_VERSION
				+ " FROM " + DeviceEntity.TABLE;

		Cursor results = database.rawQuery(query);

		if (results != null && results.moveToFirst()) {
			devEnt = new DeviceEntity(results.getString(results
					.getColumnIndex(DeviceEntity.DEVICEID)), results
					.getInt(results.getColumnIndex(DeviceEntity.ID_SENT)),
					results.getInt(results
							.getColumnIndex(DeviceEntity.APP_VERSION)));
			devEnt.rowid = results.getInt(0);
		}

		if (results != null)
			results.close();

		database.close();

		return devEnt;
	}

}
