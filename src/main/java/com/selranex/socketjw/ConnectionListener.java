/*
 * Declares what a session offers for browser input: state queries, mouse and key events, raw or
 * parsed key codes, and text payloads for drag, wheel, clipboard and images. Key tokens arrive
 * with their prefixes still attached, as the notes beside each method show.
 */
package com.selranex.socketjw;

//input sink of the RDP/VNC session for the browser's commands (WebSocketServerHandler.dispatchCommand)
public interface ConnectionListener {
	boolean isConnected();
	boolean isPaused();
	void moveMouse(int x,int y);
	void pressButton(int button);//1 left, 2 middle, 3 right
	void releaseButton(int button);
	void clearInput();
	void pressKeyName(String token);//"!.!Name"
	void releaseKeyName(String token);//":.:Name"
	void typeText(String token);//"_._code" or "_:_code"
	int[] parseCodes(String codes);
	void sendCodes(int[] codes);
	void sendBatch(String batch);
	void sendKeyCode(int code);
	void sendKeyList(String[] keys);
	void sendDrag(String data);
	void sendWheel(String data);
	void sendClipboard(String data);
	void sendImage(String data);
	void sendImageMono(String data);
	void sendImageP(String data);
	void setCapsOn();
	void setCapsOff();
	void sendCommand(String command,String arg);//to the helper program in the session
}
