/*
 * Browser-side keyboard state, plus a dispatcher that turns a key token into a press or a release
 * on the session's input handler.
 */
package solvotix.tsweb.juergenwagner;

// keyboard state of the browser side: keys held down and the modifiers
public final class KeyboardHandler {
	public int pressCount = 0;
	public boolean shiftDown = false;
	public boolean ctrlDown = false;
	public boolean altDown = false;
	// the session's input handler, which keeps this state; set when it is built
	public AudioHandler input = null;

	// sends a key token as the browser names it, e.g. ":.:Shift" (release Shift)
	public final void sendKey(String token) {
		if (input == null)
			return;
		// A leading ":.:" marks a release; any other token is a press. Nothing is sent while input
		// is still null.
		if (token.startsWith(":.:"))
			input.releaseKeyName(token);
		else
			input.pressKeyName(token);
	}
}
