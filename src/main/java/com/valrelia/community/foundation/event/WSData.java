/*
 * Event payload holding a response string in responseXml; the inherited data field is left unset.
 */
package com.valrelia.community.foundation.event;

public class WSData extends EventData {
	public String responseXml;

	public WSData(String data) {
		this.responseXml = data;
	}
}
