/*
 * Listens for TCP connections on a background thread and hands each accepted socket, wrapped in a
 * ConnectionWorker with the configured handler, to an executor. Settings come from the setters or
 * from configure and must be in place before start, because the listener thread reads these fields
 * directly. stop clears the loop flag, closes the server socket to break the blocking accept, and
 * waits for the thread to end.
 */
package com.alsarel.rtm.server;

import com.alsarel.rtm.net.DEFAULT;
import com.alsarel.rtm.util.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultServer implements Server {
	static Logger logger = LoggerFactory.getLogger(DefaultServer.class);

	public final static int DEFAULT_SOCKET_TIMEOUT = 3000;

	protected String name = null;
	protected int port = -1;
	protected InetAddress bindTo = null;
	protected int backlog = -1;
	protected int connectionTimeout = 0;
	/**
	 * Applied to every accepted socket as its read timeout in milliseconds.
	 */
	protected int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
	protected boolean tcpNoDelay = true;

	protected ConnectionHandler connectionHandler = null;
	/**
	 * If this is null or rejects a task, the accepted socket is closed and the error is logged.
	 */
	protected ExecutorService taskExecutor = null;

	private MainSocketThread mainThread = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public InetAddress getBindTo() {
		return bindTo;
	}

	public void setBindTo(InetAddress bindTo) {
		this.bindTo = bindTo;
	}

	public int getBacklog() {
		return backlog;
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public ConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}

	public void setConnectionHandler(ConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}

	public ExecutorService getTaskExecutor() {
		return taskExecutor;
	}

	public void setTaskExecutor(ExecutorService taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	/**
	 * Missing keys fall back to the shown defaults. A bind value that is empty, missing or "*"
	 * leaves bindTo as it was, so the server listens on every address; a host that cannot be
	 * resolved is logged and also leaves bindTo unchanged.
	 */
	public void configure(Configuration config) {
		this.name = config.getString("name");

		this.port = config.getInt("port", DEFAULT.PORT);
		String bind = config.getString("bind");
		if( bind == null || "".equals(bind) || "*".equals(bind) ) {
		} else {
			try {
				this.bindTo = InetAddress.getByName(bind);
			} catch (UnknownHostException e) {
				logger.warn("Cannot bind this address {}", bind, e);
			}
		}

		this.backlog = config.getInt("backlog", -1);
		this.connectionTimeout = config.getInt("connectionTimeout", 0);
		this.socketTimeout = config.getInt("socketTimeout", DEFAULT_SOCKET_TIMEOUT);
		this.tcpNoDelay = config.getBool("tcpNoDelay", true);
	}

	public void start() {
		this.mainThread = new MainSocketThread();
		this.mainThread.start();
	}

	/**
	 * Requires an earlier start. Closing the socket makes the blocked accept throw, so the loop
	 * sees the cleared flag and ends; an interrupt during join is restored on this thread.
	 */
	public void stop() {
		this.mainThread.setCanContinue(false);
		Utils.closeQuietly(this.mainThread.serverSocket);
		try {
			this.mainThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}


	class MainSocketThread extends Thread {
		/**
		 * Volatile so that the listener thread sees the false written by stop.
		 */
		protected volatile boolean canContinue = true;
		protected ServerSocket serverSocket = null;

		public synchronized void setCanContinue(boolean canContinue) {
			this.canContinue = canContinue;
		}

		/**
		 * If open fails, serverSocket stays null and the thread ends without a greeting.
		 */
		@Override
		public void run() {
			open();
			if( serverSocket == null ) return;

			greetings();

			// An IOException from accept or from setting socket options closes that socket, and
			// the loop carries on until the flag is cleared.
			while( this.canContinue) {
				Socket soc = null;

				try {
					soc = serverSocket.accept();
					soc.setTcpNoDelay(tcpNoDelay);
					soc.setSoTimeout(socketTimeout);

					ConnectionWorker cw = new ConnectionWorker(connectionHandler, soc);

					try {
						taskExecutor.execute(cw);
					} catch(Exception e) {
						logger.error("Cannot add work into thread pool", e);
						if( soc != null ) {
							try {
								soc.close();
							} catch (Exception e1) {
							}
						}
					}

				} catch (IOException e) {
					// soc is set here only when accept succeeded and setting an option then
					// failed.
					if( soc != null ) {
						try {
							Utils.closeQuietly(soc.getInputStream());
							Utils.closeQuietly(soc.getOutputStream());
							soc.close();
						} catch (IOException e1) {
						}
						soc = null;
					}
				}
			}
		}

		/**
		 * With a bind address the backlog is passed as it is, and the library uses its default for
		 * values of 0 or less; without one, the backlog is used only when positive. Only the
		 * second path also prints its failure to standard error.
		 */
		protected void open() {
			if( null != bindTo ) {
				try {
					serverSocket = new ServerSocket(port, backlog, bindTo);
					return;
				} catch (IOException e) {
					logger.error("Cannot open server socket on {}", bindTo, e);
					return;
				}
			}

			try {
				if( backlog > 0 ) {
					serverSocket = new ServerSocket(port, backlog);
				} else {
					serverSocket = new ServerSocket(port);
				}
			} catch (IOException e) {
				String message =
					new StringBuffer("Cannot open server socket (")
						.append(port).append(",").append(backlog).append("): ")
						.append(e.getMessage())
						.toString();
				logger.error(message, e);

				System.err.println(message);
				return;
			}
		}

	    private void greetings() {
	    	String message =
				DefaultServer.this.name + " has started on port " + port
					+ "(" + (null == bindTo?"*":bindTo.toString()) + "/" + backlog + ")";
	    	logger.info(message);
	    	System.out.println(message);
		}
	}
}
