/*
 * Creates a new pipeline with a single port-unification handler for each connection.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

// Every accepted connection gets its own PipelineInfo with a fresh PortUnificationHandler (it keeps per-connection state)
public class PipelineFactory implements ChannelPipelineFactory {

	public PipelineFactory(NSIOServer server) {
	}

	public ChannelPipeline getPipeline() throws Exception {
		PipelineInfo pipeline = new PipelineInfo();
		// A fresh handler is needed per connection because it holds that connection's state.
		pipeline.addLast("unification", new PortUnificationHandler());
		return pipeline;
	}
}
