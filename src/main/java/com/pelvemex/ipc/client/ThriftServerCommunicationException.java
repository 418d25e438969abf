package com.pelvemex.ipc.client;

/**
 * Thrown when a Thrift connection cannot be set up.
 */
public class ThriftServerCommunicationException extends RuntimeException {
	/**
	 * Unchecked, so it passes through Iface methods that only declare Thrift exceptions.
	 */
	public ThriftServerCommunicationException(String message) {
		super(message);
	}
}
