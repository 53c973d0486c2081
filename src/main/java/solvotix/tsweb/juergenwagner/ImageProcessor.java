/*
 * Base for the per-session worker: the frames waiting for the browser sit in a concurrent queue,
 * so enqueue needs no lock. The dirty-tile list is a plain string that is only touched through the
 * synchronized exchangeRegions, so the drawing side and the worker loop can append and take it
 * without losing entries.
 */
package solvotix.tsweb.juergenwagner;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;

// Worker of an RdpScreenSession: holds the frames queued for the browser and the dirty-tile list
// (":n," entries) handed over between the drawing side and the worker loop.
public abstract class ImageProcessor implements Runnable {
	public final ConcurrentLinkedQueue<ChannelBuffer> queue = new ConcurrentLinkedQueue<ChannelBuffer>();
	public long lastSendTime = 0;
	public RdpScreenSession owner;
	protected RdpScreenSession session;
	private String regions;

	public ImageProcessor(RdpScreenSession owner, RdpScreenSession session, String regions, boolean unused) {
		this.owner = owner;
		this.session = session;
		this.regions = regions;
	}

	public final void enqueue(ChannelBuffer buffer) {
		queue.add(buffer);
	}

	// put: adds the list; otherwise takes the pending list and leaves it empty
	public final synchronized String exchangeRegions(String list, boolean put) {
		if (put) {
			regions += list;
			return regions;
		}
		String taken = regions;
		regions = "";
		return taken;
	}
}
