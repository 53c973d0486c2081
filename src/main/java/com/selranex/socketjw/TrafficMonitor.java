/*
 * A handler that overrides nothing, so every upstream and downstream event passes through.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.SimpleChannelHandler;

// Put first in TLS pipelines as "traffic"; passes all events on unchanged
public class TrafficMonitor extends SimpleChannelHandler {

	public TrafficMonitor() {
	}
}
