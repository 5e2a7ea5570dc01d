package com.valrelia.community.foundation.event;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point for the event broadcasting system. An EventDispatcher can be used
 * to subscribe to an event, and to fire the event and pass data back to all
 * listeners
 * 
 */
@SuppressLint("UseSparseArrays")
public class EventDispatcher {
	private HashMap<String, ArrayList<IEventListener>> broadcastList = new HashMap<String, ArrayList<IEventListener>>();
	private Map<String, Map<Integer, EventSubscription>> subscriptionList = new HashMap<String, Map<Integer, EventSubscription>>();

	public void subscribe(String eventName, IEventListener handler) {
		ArrayList<IEventListener> arrHandlers = broadcastList.get(eventName);
		if (arrHandlers == null) {
			arrHandlers = new ArrayList<IEventListener>();
			broadcastList.put(eventName, arrHandlers);
		}
		arrHandlers.add(handler);
	}

	public void subscribe(String eventName, Object target, IEventListener handler) {
		Map<Integer, EventSubscription> arrHandlers = subscriptionList.get(eventName);
		if (arrHandlers == null) {
			arrHandlers = new HashMap<Integer, EventSubscription>();
			subscriptionList.put(eventName, arrHandlers);
		}

		EventSubscription subscription = new EventSubscription(eventName,
				target, handler);

		if (!arrHandlers.containsKey(subscription.hashCode()))
			arrHandlers.put(subscription.hashCode(), subscription);
	}

	public void unsubscribe(String eventName, IEventListener handler) {

		ArrayList<IEventListener> arrHandlers = broadcastList.get(eventName);
		if (arrHandlers == null)
			return;

		if (arrHandlers.contains(handler))
			arrHandlers.remove(handler);
	}

	public void unsubscribe(String eventName, Object target, IEventListener handler) {

		EventSubscription tempSubscription = new EventSubscription(eventName,
				target, handler);

		Map<Integer, EventSubscription> arrHandlers = subscriptionList.get(eventName);
		if (arrHandlers==null)
			return;
		
		if(arrHandlers.containsKey(tempSubscription.hashCode()))
		{
			arrHandlers.remove(tempSubscription.hashCode());
		}
	}

	public void fireEvent(String eventName, EventData data) {
		ArrayList<IEventListener> arrHandlers = broadcastList.get(eventName);
		if (arrHandlers == null)
			return;

		ArrayList<IEventListener> arrHandlers1 = (ArrayList<IEventListener>) arrHandlers
				.clone();

		for (IEventListener handler : arrHandlers1) {
			handler.onEventHandler(data);
		}
	}

	public void fireEvent(String eventName,Object sender, EventData data) {
		Map<Integer, EventSubscription> arrHandlers = subscriptionList
				.get(eventName);
		
		if (arrHandlers == null || arrHandlers.isEmpty())
			return;

		List<EventSubscription> b = new ArrayList<EventSubscription>(arrHandlers.values());

		for (EventSubscription eventSubscription : b) {
			if (eventSubscription.getTarget() == sender) {
				eventSubscription.getReceiver().onEventHandler(sender,data);
			}
		}
	}
}
