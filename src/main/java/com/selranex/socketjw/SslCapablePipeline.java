/*
 * Lets pipeline setup record on the pipeline whether TLS was added.
 */
package com.selranex.socketjw;

// A pipeline that records whether TLS (an SslHandler) was installed in it
public interface SslCapablePipeline {

	void setSslEnabled(boolean enabled);
}
