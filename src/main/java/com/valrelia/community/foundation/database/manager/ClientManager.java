/*
 * Reads and writes ClientEntity rows through a ZDatabase by building SQL strings and running them
 * with rawQuery or execSQL. Each public method opens the database itself and closes it before
 * returning, after closing any cursor it used, so callers need no setup. save, get and delete by
 * id match rows on clientid and quote their values through escape; delete(ClientEntity) instead
 * matches on the rowid that get or getAll filled in.
 */
package com.valrelia.community.foundation.database.manager;

import android.database.Cursor;

import com.valrelia.community.foundation.database.ZDatabase;
import com.valrelia.community.foundation.database.entity.ClientEntity;
import com.valrelia.community.foundation.model.Model;

import java.util.ArrayList;

public class ClientManager {

	private ZDatabase database;

	public ClientManager(ZDatabase database) {
		this.database = database;
	}

	// Doubles single quotes so a value can sit inside a SQL string literal
	private static String escape(String value) {
		// For example, O'Brien becomes O''Brien, and null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Upserts by clientid: a first query checks whether a row with this id exists, then either
	 * updates name and format in place or inserts a new row, so saving the same clientid twice
	 * does not add a second row.
	 */
	public void save(ClientEntity client) {
		// Check if instance already exists
		String sql = "SELECT " + ClientEntity.CLIENTID + " FROM "
				+ ClientEntity.TABLE + " WHERE " + ClientEntity.CLIENTID + "='"
				+ escape(client.clientid) + "'";
		database.open();
		Cursor results = database.rawQuery(sql);

		if (results != null && results.moveToFirst()) {
			// Row exists. Update
			sql = "UPDATE " + ClientEntity.TABLE + " SET " + ClientEntity.NAME
					+ "='" + escape(client.name) + "', " + ClientEntity.FORMAT + "='"
					+ escape(client.format) + "', " + ClientEntity.CLIENTID + "='"
					+ escape(client.clientid) + "' WHERE " + ClientEntity.CLIENTID
					+ "='" + escape(client.clientid) + "'";
			database.execSQL(sql);
		} else {
			// Row does not exist.
			sql = "INSERT INTO "
					+ ClientEntity.TABLE
					+ " ("
					+ ClientEntity.NAME
					+ ", "
					+ ClientEntity.FORMAT
					+ ", "
					+ ClientEntity.CLIENTID
					+ ") "
					+ "VALUES ('"
					+ escape(client.name)
					+ "', '"
					+ escape(client.format)
					+ "', '"
					+ escape(client.clientid)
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
	 * Returns every row, with any client whose clientid equals Scanned (ignoring case) moved to
	 * the front. For rows A, Scanned, B the list is Scanned, A, B. An empty table gives an empty
	 * list, never null.
	 */
	public ArrayList<ClientEntity> getAll() {
		ArrayList<ClientEntity> clients = new ArrayList<ClientEntity>();

		database.open();

		String query = "SELECT rowid, " + ClientEntity.NAME + ", "
				+ ClientEntity.FORMAT + ", " + ClientEntity.CLIENTID + " FROM "
				+ ClientEntity.TABLE;

		Cursor results = database.rawQuery(query);

		if (results != null && results.moveToFirst()) {
			do {
				ClientEntity client = new ClientEntity(results.getString(results
						.getColumnIndex(ClientEntity.NAME)), results
						.getString(results.getColumnIndex(ClientEntity.FORMAT)),
						results.getString(results
								.getColumnIndex(ClientEntity.CLIENTID)));

				// Column 0 is rowid because the SELECT lists it first; keeping it lets
				// delete(ClientEntity) target this row.
				client.rowid = results.getInt(0);
				if (client.clientid.equalsIgnoreCase("Scanned"))
					clients.add(0, client);
				else
					
					clients.add(client);

			} while (results.moveToNext());
		}

		if (results != null)
			results.close();
		database.close();

		return clients;
	}

	/**
	 * Returns the first row whose clientid matches, or null when none does.
	 */
	public ClientEntity get(String clientid) {
		ClientEntity client = null;

		database.open();

		String query = "SELECT rowid, " + ClientEntity.NAME + ", "
				+ ClientEntity.FORMAT + ", " + ClientEntity.CLIENTID + " FROM "
				+ ClientEntity.TABLE + " WHERE " + ClientEntity.CLIENTID + "='"
				+ escape(clientid) + "'";

		Cursor results = database.rawQuery(query);

		if (results != null && results.moveToFirst()) {
			client = new ClientEntity(results.getString(results
					.getColumnIndex(ClientEntity.NAME)), results.getString(results
					.getColumnIndex(ClientEntity.FORMAT)),
					results.getString(results
							.getColumnIndex(ClientEntity.CLIENTID)));

			client.rowid = results.getInt(0);
		}

		if (results != null)
			results.close();

		database.close();

		return client;

	}

	public void delete(String clientid) {
		database.open();
		String sql = "DELETE FROM " + ClientEntity.TABLE + " WHERE "
				+ ClientEntity.CLIENTID + "='" + escape(clientid) + "'";
		database.execSQL(sql);
		database.close();
	}

	public void delete() {
		database.open();
		String sql = "DELETE FROM " + ClientEntity.TABLE + " WHERE "
				+ ClientEntity.CLIENTID + " != '" + null + "'";
		database.execSQL(sql);
		database.close();
	}

	/**
	 * AllClients goes inside NOT IN as given, so the caller must pass an already quoted,
	 * comma-separated list such as 'c1','c2'. Each stored client missing from that list, other
	 * than Scanned, is removed through the facade's deleteClient rather than by a direct DELETE
	 * here.
	 */
	public void sync(String AllClients) {
		database.open();

		String query = "SELECT " + ClientEntity.CLIENTID + " FROM "
				+ ClientEntity.TABLE + " WHERE " + ClientEntity.CLIENTID
				+ " NOT IN (" + AllClients + ") AND " + ClientEntity.CLIENTID
				+ " != 'Scanned'";

		Cursor results = database.rawQuery(query);

		if (results != null && results.moveToFirst()) {
			do {
				String clientId = results.getString(results
						.getColumnIndex(ClientEntity.CLIENTID));

				Model.getInstance().facade.deleteClient(clientId);

			} while (results.moveToNext());
		}

		if (results != null)
			results.close();
		database.close();

	}

	public void delete(ClientEntity client) {
		database.open();
		String sql = "DELETE FROM " + ClientEntity.TABLE + " WHERE rowid ="
				+ client.rowid;
		database.execSQL(sql);

		database.close();
	}
}
