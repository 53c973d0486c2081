/*
 * Worker whose run hands itself and its session to RdpScreenSession.drainImageQueue and adds
 * nothing else to ImageProcessor.
 */
package solvotix.tsweb.juergenwagner;

// native mode, raw RDP payloads
public final class NativeBinaryProcessor extends ImageProcessor {
	public NativeBinaryProcessor(RdpScreenSession owner, RdpScreenSession session, String regions, boolean unused) {
		super(owner, session, regions, unused);
	}

	@Override
	public void run() {
		RdpScreenSession.drainImageQueue(this, session);
	}
}
