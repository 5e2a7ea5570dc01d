/*
 * The one-argument callback serves broadcasts; the two-argument callback serves targeted
 * subscriptions.
 */
package com.valrelia.community.foundation.event;

public interface IEventListener {
	public void onEventHandler(EventData data);

	public void onEventHandler(Object sender, EventData data);
}
