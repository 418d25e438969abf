/*
 * Singleton factory for System Management connections. The host comes from the setting
 * sm.thriftserver.hostname, and the port is read from ThriftServerStarter.port once, when the
 * instance is created. Static methods forward checkout and checkin to that instance.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.SystemManagement;
import com.pelvemex.ipc.server.ThriftServerStarter;
import com.pelvemex.util.Constants;

import java.io.IOException;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class SystemManagementServiceFactory extends ThriftServiceFactory {
	private SystemManagementServiceFactory() {
		hostname = Constants.get("sm.thriftserver.hostname");
		// The port is copied at construction, so later changes to ThriftServerStarter.port are not
		// seen by this factory.
		port = ThriftServerStarter.port;
	}

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and JVM class
	 * initialisation makes that happen exactly once.
	 */
	private static class SingletonHolder {
		private static SystemManagementServiceFactory ourInstance = new SystemManagementServiceFactory();
	}

	public static SystemManagementServiceFactory getInstance() {
		return SingletonHolder.ourInstance;
	}

	public static TProtocol checkoutProtocol(String serviceName, int socketTimeoutMs) {
		return getInstance()._checkoutProtocol(serviceName, socketTimeoutMs);
	}

	public static TProtocol checkoutProtocol(String serviceName) {
		return getInstance()._checkoutProtocol(serviceName);
	}

	public static void checkinProtocol(TTransport transport) {
		getInstance()._checkinProtocol(transport);
	}

	@Override
	protected String getErrorMessage(IOException e) {
		return "Cannot connect to System Management. Consider restarting tomcat service.";
	}

	@Override
	protected String getErrorMessage(TTransportException e) {
		return new StringBuilder().append("Cannot connect to System Management: ").append(e.getMessage()).append(". ")
				.append("\nContact support.").toString();
	}

	/**
	 * Returns a new object on every call rather than a shared one.
	 */
	public static SystemManagement.Iface getSystemManagementService() {
		return new SystemManagementService();
	}
}
