package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.example.http.fileserver.FileServerSettings;
import org.jboss.netty.example.http.fileserver.FileServerPipelineFactory;

public final class ServerStarter implements Runnable {

	private String[] args = null;

	// the port was ours: a port found free may be taken by another process before the bind
	public volatile boolean bound = false;
	
	public ServerStarter(String[] ss) {
		args = ss;
	}

	// The file server alone: ROOT [host:]port [HSTS]; the server's own threads keep the process alive
	public static void main(String[] args) {
		new ServerStarter(args).run();
	}
	
	@Override
	public final void run() {
		FileServerSettings settings = new FileServerSettings();
		String[] args = this.args;
		String hostName = NSIOServer.subServerHost;
		
		// Configure the server.
		ExecutorService exBoss, exWorker;
		exBoss = Executors.newCachedThreadPool();
		exWorker = Executors.newCachedThreadPool(); 
						
		ServerBootstrap bootstrap = new ServerBootstrap(
						new NioServerSocketChannelFactory(exBoss, exWorker));
		bootstrap.setOption("child.tcpNoDelay", true);
		
		// Trailing slashes and backslashes are stripped repeatedly, so "www//" becomes "www". An
		// argument made only of separators ends up empty and falls back to the base directory.
		if (args.length > 0) {
			settings.rootPath = args[0];
			while ((settings.rootPath.endsWith("\\")) || ((settings.rootPath.endsWith("/")))) {
				settings.rootPath = settings.rootPath.substring(0, settings.rootPath.length() - 1);
			}
			if (settings.rootPath.length() == 0) {
				settings.rootPath = NSIOServer.getBaseDir();
			}
		}
			
		if (args.length > 1) {
			int i;
			String portSpec = args[1];
			
			// optional "host:" prefix before the port
			i = portSpec.indexOf(":");
			if (i >= 0) {
				hostName = portSpec.substring(0, i);
				portSpec = portSpec.substring(i + 1);
			}
			settings.serverPort = Integer.parseInt(portSpec);
		}
		
		if (args.length > 2) {
			// The comparison ignores case, so "hsts" also turns the flag on.
			String mode = args[2].toUpperCase();
			settings.withHsts = mode.equals("HSTS");
		}
		
		// Set up the pipeline factory.
		bootstrap.setPipelineFactory(new FileServerPipelineFactory(settings.rootPath, settings.withHsts));
		
		// Bind and start to accept incoming connections.
		InetSocketAddress socketAddr;
		// Returning after a successful bind keeps the wildcard bind below from running. That bind
		// is reached only if the address is null or binding to it throws, and it reuses the same
		// port.
		if ((socketAddr = NSIOServer.makeAddress(hostName, settings.serverPort)) != null) {
			try {
				bootstrap.bind(socketAddr);
				bound = true;
				System.out.println("JWTS FILE SERVER AT: " + hostName + ":" + settings.serverPort + (settings.withHsts ? " with HSTS" : ""));
				return;
			} catch (Exception ex) {
				System.out.println("Failed to bind at: " + hostName + ":" + settings.serverPort);
			}
		}
		
		try {
			bootstrap.bind(new InetSocketAddress(settings.serverPort));
			bound = true;
			System.out.println("JWTS FILE SERVER AT: " + (settings.serverPort) + (settings.withHsts ? " with HSTS" : ""));
		} catch (Exception ex) {
			System.out.println("Second fail to bind at: " + hostName + ":" + settings.serverPort);
			// no server here: its executors and channel factory go
			bootstrap.releaseExternalResources();
		}
	}

}
