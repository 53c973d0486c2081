/*
 * ImageProcessor whose thread body hands itself and its session to
 * RdpScreenSession.runCommandLoop.
 */
package solvotix.tsweb.juergenwagner;

// binary tile frames
public final class BinaryImageProcessor extends ImageProcessor {
	public BinaryImageProcessor(RdpScreenSession owner, RdpScreenSession session, String regions, boolean unused) {
		super(owner, session, regions, unused);
	}

	@Override
	public void run() {
		RdpScreenSession.runCommandLoop(this, session);
	}
}
