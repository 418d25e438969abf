/*
 * Tracks whether a socket is still fit for reuse: any IOException from connect or from its streams
 * clears a flag that isSocketUsable reports. getInputStream and getOutputStream return fresh
 * wrappers on each call. The wrappers pass every call through to the underlying stream, and when
 * the call throws an IOException they mark the owning socket unusable and then rethrow the same
 * exception. The flag only ever goes from true to false and nothing resets it, so a socket that
 * failed once stays marked for as long as it exists.
 */
package com.pelvemex.ipc.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

/**
 * A Socket subclass that wraps connect and all read/write functions and marks the socket unusable if any of these
 * calls fails with an IO error.
 */
class PelvemexSocket extends Socket {
	static Logger logger_thrift = Logger.getLogger("thrift.pooling");

	/**
	 * Starts true even before connect; only a failure flips it, never a successful call.
	 */
	private boolean isSocketUsable = true;

	@Override
	public InputStream getInputStream() throws IOException {
		// A new wrapper is made on every call, but all wrappers report to this same socket, so
		// failing through any of them marks the socket.
		return new PelvemexInputStream(super.getInputStream());
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return new PelvemexOutputStream(super.getOutputStream());
	}

	@Override
	public void connect(SocketAddress endpoint) throws IOException {
		try {
			super.connect(endpoint);
		} catch (IOException e) {
			setSocketUnusable();
			throw e;
		}
	}

	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		try {
			super.connect(endpoint, timeout);
		} catch (IOException e) {
			setSocketUnusable();
			throw e;
		}
	}

	public boolean isSocketUsable() {
		return isSocketUsable;
	}

	private void setSocketUnusable() {
		// The guard avoids building the message string, which calls this socket's toString, when
		// debug logging is off.
		if (logger_thrift.isDebugEnabled()) {
			logger_thrift.debug("Socket marked unusable " + this);
		}
		isSocketUsable = false;
	}

	/**
	 * Declared as an inner class rather than a static one so that it can reach the enclosing
	 * socket's setSocketUnusable.
	 */
	private class PelvemexInputStream extends InputStream {
		private final InputStream wrappedStream;

		private PelvemexInputStream(InputStream wrappedStream) {
			this.wrappedStream = wrappedStream;
		}

		@Override
		public int read() throws IOException {
			try {
				return wrappedStream.read();
			} catch (IOException e) {
				setSocketUnusable();
				throw e;
			}
		}

		@Override
		public int available() throws IOException {
			try {
				return wrappedStream.available();
			} catch (IOException e) {
				setSocketUnusable();
				throw e;
			}
		}

		@Override
		public void close() throws IOException {
			try {
				wrappedStream.close();
			} catch (IOException e) {
				setSocketUnusable();
				throw e;
			}
		}

		/**
		 * mark and markSupported cannot throw IOException, so they only delegate and never touch
		 * the flag.
		 */
		@Override
		public void mark(int readlimit) {
			wrappedStream.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return wrappedStream.markSupported();
		}

		@Override
		public int read(byte[] b) throws IOException {
			try {
				return wrappedStream.read(b);
			} catch (IOException e) {
				setSocketUnusable();
				throw e;
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			try {
				return wrappedStream.read(b, off, len);
			} catch (IOException e) {
				setSocketUnusable();
				throw e;
			}
		}

		@Override
		public void reset() throws IOException {
			try {
				wrappedStream.reset();
			} catch (IOException e) {
				setSocketUnusable();
				throw e;
			}
		}

		@Override
		public long skip(long n) throws IOException {
			try {
				return wrappedStream.skip(n);
			} catch (IOException e) {
				setSocketUnusable();
				throw e;
			}
		}
	}

	/**
	 * Mirrors the input wrapper: a failed write, flush or close marks the socket before the
	 * exception goes on to the caller.
	 */
	private class PelvemexOutputStream extends OutputStream {
		private final OutputStream wrappedStream;

		private PelvemexOutputStream(OutputStream wrappedStream) {
			this.wrappedStream = wrappedStream;
		}

		@Override
		public void write(int b) throws IOException {
			try {
				wrappedStream.write(b);
			} catch (IOException writeException) {
				setSocketUnusable();
				throw writeException;
			}
		}

		@Override
		public void close() throws IOException {
			try {
				wrappedStream.close();
			} catch (IOException e) {
				setSocketUnusable();
				throw e;
			}
		}

		@Override
		public void flush() throws IOException {
			try {
				wrappedStream.flush();
			} catch (IOException e) {
				setSocketUnusable();
				throw e;
			}
		}

		@Override
		public void write(byte[] b) throws IOException {
			try {
				wrappedStream.write(b);
			} catch (IOException e) {
				setSocketUnusable();
				throw e;
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			try {
				wrappedStream.write(b, off, len);
			} catch (IOException e) {
				setSocketUnusable();
				throw e;
			}
		}
	}
}
