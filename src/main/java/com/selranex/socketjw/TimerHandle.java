package com.selranex.socketjw;

import java.util.TimerTask;

public class TimerHandle extends TimerTask {
	public volatile boolean cancelled=false;

	@Override
	public void run(){
		throw new UnsupportedOperationException("not done yet: tunnel timer (issue 16)");
	}
}
