package com.selranex.socketjw;

//entry of WebSocketServerHandler.sessionsById (PrintJob extends it)
public class SessionInfo {
}
