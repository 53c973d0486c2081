package org.jboss.netty.example.http.fileserver;

import static org.jboss.netty.channel.Channels.pipeline;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.example.http.a.f;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

// Pipeline of the internal file server; f keeps per-connection state, so one f per pipeline
public final class m implements ChannelPipelineFactory {

	private final String documentRoot;

	private final boolean useHsts;

	public m(String documentRoot, boolean useHsts) {
		this.documentRoot = documentRoot;
		this.useHsts = useHsts;
	}

	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = pipeline();
		pipeline.addLast("decoder", new HttpRequestDecoder());
		pipeline.addLast("encoder", new HttpResponseEncoder());
		pipeline.addLast("handler", new f(documentRoot, useHsts));
		return pipeline;
	}
}
