/*
 * prepare builds the screen session only when the given session has a connection; it works on its
 * argument, not on the stored context.
 */
package solvotix.tsweb.juergenwagner;

// prepares the browser side of a session: the screen session that renders and sends to the browser
public final class SessionInitializer {
	private RdpContext context;

	public SessionInitializer(RdpContext context) {
		this.context = context;
	}

	public final void prepare(RdpContext session) {
		// only gateway sessions have a browser; the constructor sets session.sender
		if (session.connection != null)
			new RdpScreenSession(session.options.width, session.options.height, session);
	}
}
