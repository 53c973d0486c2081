package com.selranex.socketjw;

import java.util.Map;

import org.jboss.netty.channel.Channel;

// Minute timer: closes connections whose protocol detection (PortUnificationHandler.deadline)
// has run out. The ctor with true makes one sweep only.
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
			if (!once) {
				try {
					Thread.sleep(60000L);
				} catch (InterruptedException e) {
					return;
				}
			}
			long now = System.currentTimeMillis();
			for (Map.Entry<Channel, PortUnificationHandler> entry : NSIOServer.channelSessions.entrySet()) {
				PortUnificationHandler session = entry.getValue();
				if (!session.cleanedUp && session.deadline > 0 && session.deadline < now) {
					NSIOServer.channelSessions.remove(entry.getKey());
					entry.getKey().close();
				}
			}
		} while (!once && !NSIOServer.shuttingDown);
	}
}
