package solvotix.tsweb.juergenwagner;

// keyboard state of the browser side: keys held down and the modifiers
public final class KeyboardHandler {
	public int pressCount = 0;
	public boolean shiftDown = false;
	public boolean ctrlDown = false;
	public boolean altDown = false;

	// sends a key token as the browser names it, e.g. ":.:Shift" (release Shift)
	public final void sendKey(String token) {
		throw new UnsupportedOperationException("not done yet: browser key tokens to input PDUs (issue 5)");
	}
}
