/*
 * Base for TCP servers: startServer opens a ServerSocket on port and starts an accept thread in
 * its own ThreadGroup. Each thread that accepts a connection starts the next acceptor before
 * passing the socket to runServer, which subclasses override. stopServer sets stopping and leaves
 * shutdown to a ServerKiller, which sets stopped again. debug and monitorConnect are static, so
 * their setters affect every server.
 */
package Dixie;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public class Server implements Runnable {
	static boolean monitorConnect = true;
	static boolean debug = true;
	boolean stopped;
	boolean stopping;
	int port;
	String thisDomain;
	String serverName;
	ThreadGroup tg;
	dixie log;
	ServerSocket server;
	int socketTimeout;
	String cr;

	public void run() {
		Socket localSocket = null;
		try {
			localSocket = server.accept();
			// The next acceptor starts before this connection is served, so clients are handled in
			// parallel; once stopping is set, no successor starts.
			if (!stopped && !stopping) {
				Thread listener = new Thread(tg, this);
				listener.start();
			}
			runServer(localSocket);
		} catch (Exception e) {
		}
		try {
			// localSocket stays null if accept threw; the close failure is caught.
			localSocket.close();
		} catch (Exception e) {
		}
	}

	public void runServer(Socket localSocket) throws IOException, SocketException {
	}

	public boolean setDebug(boolean newValue) {
		boolean oldValue = debug;
		debug = newValue;
		return oldValue;
	}

	public boolean setMonitorConnect(boolean newValue) {
		boolean oldValue = monitorConnect;
		monitorConnect = newValue;
		return oldValue;
	}

	public void sendAndDebug(PrintWriter to, String data) {
		to.print(new StringBuffer().append(data).append(cr).toString());
		to.flush();
		debugLog(data);
	}

	public void debugLog(String debugString) {
		if (debug)
			log.write(new StringBuffer().append(serverName).append(": ").append(debugString).toString());
	}

	public void stopServer() {
		if (!stopped) {
			stopping = true;
			new ServerKiller(this, serverName, thisDomain, port);
		}
	}

	public void startServer() {
		// If the socket cannot be created, the thread still starts; its accept then throws and the
		// thread ends quietly.
		if (stopped) {
			InetAddress addr = null;
			try {
				server = new ServerSocket(port);
				log.write(new StringBuffer().append(serverName).append(": Started on port ").append(port).toString());
			} catch (Exception e) {
				log.write(new StringBuffer().append(serverName).append(": Cannot create server socket: ").append(addr).append(" : ").append(port).append(':').append(e).toString());
			}
			tg = new ThreadGroup(serverName);
			stopped = false;
			stopping = false;
			Thread listener = new Thread(tg, this);
			listener.start();
		}
	}

	Properties loadAutoReply() {
		return StringTools.loadProps("autorepl");
	}

	private final void initFields() {
		stopped = true;
		stopping = false;
		port = 0;
		thisDomain = "127.1.1.1";
		serverName = "";
		socketTimeout = 1200000;
		cr = "\r\n";
	}

	public Server() {
		initFields();
	}
}
