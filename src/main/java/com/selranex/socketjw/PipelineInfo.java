/*
 * Holds per-connection fields that handlers read and write directly.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.DefaultChannelPipeline;

// The per-connection pipeline: client and listener identity (possibly forwarded by a front gateway
// in the SJW header), TLS state and the RDP route chosen by PortUnificationHandler
public class PipelineInfo extends DefaultChannelPipeline implements SslCapablePipeline {

	/**
	 * The identity fields start as empty strings, not null.
	 */
	public String remoteAddress = "";

	public String remoteHost = "";

	public String localAddress = "";

	public String localPort = "";

	public String protocolSuffix = "";

	/**
	 * secure and sslEnabled start false.
	 */
	public boolean secure = false;

	public boolean sslEnabled = false;

	/**
	 * No route yet: routeConfirmed is false, routeTime is 0, and routeKey and route are null until
	 * a route is chosen.
	 */
	public boolean routeConfirmed = false;

	public long routeTime = 0;

	public String routeKey = null;

	public Object[] route = null;

	public void setSslEnabled(boolean enabled) {
		this.sslEnabled = enabled;
	}
}
