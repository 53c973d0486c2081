/*
 * shuttingDown is checked only after each sweep, so the loop can run up to a minute after it is
 * set; an interrupt during the sleep ends it at once.
 */
package com.selranex.socketjw;

import java.util.Map;

import org.jboss.netty.channel.Channel;

// Minute timer: rereads third.bin and closes connections whose protocol detection
// (PortUnificationHandler.deadline) has run out. The ctor with true only rereads third.bin (its reload).
// third.bin: its text, trimmed, is the tag NSIOServer.statusMessage that the tunnel page gets after the
// port (W.tunPort('<port><tag>')); no file, no tag.
public final class BalanceTimer implements Runnable {

	private final boolean once;

	public BalanceTimer() {
		this(false);
	}

	public BalanceTimer(boolean once) {
		this.once = once;
	}

	public void run() {
		do {
			NSIOServer.statusMessage = TextUtil.readText(NSIOServer.getDataDir() + "third.bin").trim();
			if (once) {
				return;
			}
			try {
				Thread.sleep(60000L);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			for (Map.Entry<Channel, PortUnificationHandler> entry : NSIOServer.channelSessions.entrySet()) {
				PortUnificationHandler session = entry.getValue();
				// A deadline of 0 or less never expires, and sessions already cleaned up are
				// skipped.
				if (!session.cleanedUp && session.deadline > 0 && session.deadline < now) {
					NSIOServer.channelSessions.remove(entry.getKey());
					entry.getKey().close();
				}
			}
		} while (!NSIOServer.shuttingDown);
	}
}
