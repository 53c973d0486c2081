/*
 * Holds a route array for a client; getRoute hands out the same array, not a copy.
 */
package com.selranex.socketjw;

// Value of NSIOServer.sessionEntries: a route {host, int[]{port}, ...} for a client
public class TasksContainer {

	private final Object[] route;

	public TasksContainer(Object[] route) {
		this.route = route;
	}

	public Object[] getRoute() {
		return this.route;
	}
}
