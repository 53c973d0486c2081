/*
 * Runs an image processor whose thread work is RdpScreenSession's text command loop on the given
 * session, passing every constructor argument unchanged to ImageProcessor.
 */
package solvotix.tsweb.juergenwagner;

// base64 tiles inside scripts
public final class TextImageProcessor extends ImageProcessor {
	public TextImageProcessor(RdpScreenSession owner, RdpScreenSession session, String regions, boolean unused) {
		super(owner, session, regions, unused);
	}

	@Override
	public void run() {
		RdpScreenSession.runTextCommandLoop(this, session);
	}
}
