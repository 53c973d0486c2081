/*
 * Builds, for each accepted connection, a pipeline that decodes HTTP requests, encodes responses
 * and hands requests to a new FileServerHandler built from the document root and HSTS flag stored
 * at construction.
 */
package org.jboss.netty.example.http.fileserver;

import static org.jboss.netty.channel.Channels.pipeline;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.example.http.a.FileServerHandler;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

// Pipeline of the internal file server; FileServerHandler keeps per-connection state, so one FileServerHandler per pipeline
public final class FileServerPipelineFactory implements ChannelPipelineFactory {

	private final String documentRoot;

	private final boolean useHsts;

	public FileServerPipelineFactory(String documentRoot, boolean useHsts) {
		this.documentRoot = documentRoot;
		this.useHsts = useHsts;
	}

	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = pipeline();
		// The handler is added last so upstream requests reach it already decoded and the
		// responses it writes travel back down through the encoder.
		pipeline.addLast("decoder", new HttpRequestDecoder());
		pipeline.addLast("encoder", new HttpResponseEncoder());
		pipeline.addLast("handler", new FileServerHandler(documentRoot, useHsts));
		return pipeline;
	}
}
