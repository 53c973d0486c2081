/*
 * Interface with a single call that asks for the screen to be refreshed.
 */
package solvotix.tsweb.juergenwagner;

// Sends the user's input to the RDP server.
public interface InputHandler
{
	public abstract void requestRefresh();
}
