package com.selranex.socketjw;

//ctx attachment of a handler that was swapped out: late messages are dropped
public class ChannelState {
}
