/*
 * Shuts down a Server on its own thread: it keeps connecting to the server's address and port
 * until an attempt fails, closes the ServerSocket, logs the stop and sets stopped so startServer
 * can run again.
 */
package Dixie;

import java.net.InetSocketAddress;
import java.net.Socket;

class ServerKiller implements Runnable {
	boolean stoppingOpenPorts;
	ThreadGroup tg;
	String serverName;
	String xDomain;
	int xPort;
	Server xServer;
	String xName;

	public void run() {
		while (stoppingOpenPorts)
			try {
				// Each connection wakes an accept thread, which sees stopping and starts no
				// successor; the loop ends when a connect throws or exceeds 1000 ms.
				new Socket().connect(new InetSocketAddress(xDomain, xPort), 1000);
			} catch (Exception e) {
				stoppingOpenPorts = false;
			}
		try {
			xServer.server.close();
		} catch (Exception e) {
			xServer.log.write(new StringBuffer().append(xName).append(": Could not close server").toString());
		}
		xServer.log.write(new StringBuffer().append(xName).append(": Stopped").toString());
		// Resetting both flags lets a later startServer reopen the port.
		xServer.stopped = true;
		xServer.stopping = false;
	}

	private final void initFields() {
		stoppingOpenPorts = true;
		serverName = "ServerKiller";
	}

	public ServerKiller(Server serverToKill, String name, String domain, int port) {
		initFields();
		xDomain = domain;
		xPort = port;
		xServer = serverToKill;
		xName = name;
		tg = new ThreadGroup(serverName);
		Thread listener = new Thread(tg, this);
		listener.start();
	}
}
