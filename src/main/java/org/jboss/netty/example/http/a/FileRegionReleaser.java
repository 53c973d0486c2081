/*
 * Listener that frees a file region's resources when its write finishes.
 */
package org.jboss.netty.example.http.a;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.DefaultFileRegion;

// Releases the file region once it is written
public final class FileRegionReleaser implements ChannelFutureListener {

	private final DefaultFileRegion region;

	public FileRegionReleaser(DefaultFileRegion region) {
		this.region = region;
	}

	/**
	 * Runs on success, failure and cancel alike, so the region is always released.
	 */
	public void operationComplete(ChannelFuture future) {
		region.releaseExternalResources();
	}
}
