/*
 * Keeps two separate registries of listeners keyed by event name: plain broadcast handlers held in
 * lists, and handlers tied to a target object held in maps keyed by EventSubscription. Each
 * subscribe, unsubscribe and fireEvent overload works on only one registry, so a handler added
 * with a target is reached only by the fireEvent that takes a sender, and the reverse also holds.
 * Both fireEvent overloads loop over a copy, so a handler can subscribe or unsubscribe during a
 * callback without disturbing the current pass. The maps are plain HashMaps with no
 * synchronization.
 */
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
	/**
	 * Handlers without a target; the same handler can be added more than once, and each entry gets
	 * called.
	 */
	private HashMap<String, ArrayList<IEventListener>> broadcastList = new HashMap<String, ArrayList<IEventListener>>();
	/**
	 * Each value equals its key, so the inner map acts as a set; equality comes from
	 * EventSubscription, which compares target, receiver and event name.
	 */
	private Map<String, Map<EventSubscription, EventSubscription>> subscriptionList = new HashMap<String, Map<EventSubscription, EventSubscription>>();

	public void subscribe(String eventName, IEventListener handler) {
		ArrayList<IEventListener> arrHandlers = broadcastList.get(eventName);
		if (arrHandlers == null) {
			arrHandlers = new ArrayList<IEventListener>();
			broadcastList.put(eventName, arrHandlers);
		}
		arrHandlers.add(handler);
	}

	public void subscribe(String eventName, Object target, IEventListener handler) {
		Map<EventSubscription, EventSubscription> arrHandlers = subscriptionList.get(eventName);
		if (arrHandlers == null) {
			arrHandlers = new HashMap<EventSubscription, EventSubscription>();
			subscriptionList.put(eventName, arrHandlers);
		}

		EventSubscription subscription = new EventSubscription(eventName,
				target, handler);

		// A repeated (name, target, handler) triple is ignored.
		if (!arrHandlers.containsKey(subscription))
			arrHandlers.put(subscription, subscription);
	}

	public void unsubscribe(String eventName, IEventListener handler) {

		ArrayList<IEventListener> arrHandlers = broadcastList.get(eventName);
		if (arrHandlers == null)
			return;

		// remove drops only the first occurrence, so a handler added twice needs two unsubscribe
		// calls.
		if (arrHandlers.contains(handler))
			arrHandlers.remove(handler);
	}

	public void unsubscribe(String eventName, Object target, IEventListener handler) {

		EventSubscription tempSubscription = new EventSubscription(eventName,
				target, handler);

		Map<EventSubscription, EventSubscription> arrHandlers = subscriptionList.get(eventName);
		if (arrHandlers==null)
			return;
		
		if(arrHandlers.containsKey(tempSubscription))
		{
			arrHandlers.remove(tempSubscription);
		}
	}

	public void fireEvent(String eventName, EventData data) {
		ArrayList<IEventListener> arrHandlers = broadcastList.get(eventName);
		if (arrHandlers == null)
			return;

		// The loop uses a copy so handlers that change the list during a callback do not cause a
		// ConcurrentModificationException.
		ArrayList<IEventListener> handlersCopy = (ArrayList<IEventListener>) arrHandlers
				.clone();

		for (IEventListener handler : handlersCopy) {
			handler.onEventHandler(data);
		}
	}

	public void fireEvent(String eventName,Object sender, EventData data) {
		Map<EventSubscription, EventSubscription> arrHandlers = subscriptionList
				.get(eventName);
		
		if (arrHandlers == null || arrHandlers.isEmpty())
			return;

		List<EventSubscription> subscriptions = new ArrayList<EventSubscription>(arrHandlers.values());

		for (EventSubscription eventSubscription : subscriptions) {
			// Targets are matched by identity (==), so an object that is equal to the sender but a
			// different instance does not match.
			if (eventSubscription.getTarget() == sender) {
				eventSubscription.getReceiver().onEventHandler(sender,data);
			}
		}
	}
}
