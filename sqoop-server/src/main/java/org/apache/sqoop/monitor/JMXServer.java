/*
 * Starts a JMX connector server for the platform MBean server, reachable only on a loopback
 * address. startJMXServer reads the host, connector port and registry port from the Sqoop
 * configuration. It then creates an RMI registry and the connector server with a socket factory
 * bound to that host, and publishes them under the URL from getJmxUrl. Each caught failure is
 * logged and the method returns normally, so a caller carries on even when no server is running.
 */
package org.apache.sqoop.monitor;

import com.huawei.bigdata.om.controller.api.extern.monitor.RmiClientLocalhostSocketFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.net.ServerSocketFactory;

import org.apache.log4j.Logger;
import org.apache.sqoop.common.MapContext;
import org.apache.sqoop.core.SqoopConfiguration;

public class JMXServer 
{
	private static final Logger LOG = Logger.getLogger(JMXServer.class);
	private static final String JMX_HOST_CONF_KEY = "org.apache.sqoop.rmi.registry.host";
	private static final String JMX_CPORT_CONF_KEY = "org.apache.sqoop.rmi.connector.port";
	private static final String JMX_RMIPORT_CONF_KEY = "org.apache.sqoop.rmi.registry.port";
	
	public static void startJMXServer() 
	{
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		
		MapContext configurationContext = SqoopConfiguration.getInstance().getContext();
		String jmxIP	= configurationContext.getString(JMX_HOST_CONF_KEY);
		String cport	= configurationContext.getString(JMX_CPORT_CONF_KEY);
		String rmiport	= configurationContext.getString(JMX_RMIPORT_CONF_KEY);

		try {
			InetAddress jmxAddress = InetAddress.getByName(jmxIP);
			// JMX is served without authentication, so on a loopback address only, never to the network
			if(!jmxAddress.isLoopbackAddress())
			{
				LOG.error("JMXServer start failed: JMX has no authentication, so " + JMX_HOST_CONF_KEY
						+ " must be a loopback address, not " + jmxIP);
				return;
			}
			// Both the registry and the connector server create their listening sockets through
			// this factory, so each port binds to jmxAddress alone rather than to every interface.
			RMIServerSocketFactory ssf = new RMIServerSocketFactoryImpl(jmxAddress);
			
			RmiClientLocalhostSocketFactory factory = null;
			Map<String, Object> env = new HashMap<String, Object>(2);
			env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);
			if("127.0.0.1".equals(jmxIP) || "localhost".equals(jmxIP))
			{
				factory = new RmiClientLocalhostSocketFactory();
				env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, factory);
			}
			
			// The registry listens on rmiport; a non-numeric value throws NumberFormatException
			// here, which is caught and logged below.
			LocateRegistry.createRegistry(Integer.valueOf(rmiport), factory, ssf);
			
			JMXServiceURL url = getJmxUrl(jmxIP, cport,rmiport);
			JMXConnectorServer jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mBeanServer);
			jmxConnectorServer.start();
			LOG.info("JMX server started.");
		} catch (UnknownHostException e) 
		{
			LOG.error("JMXServer start failed with UnknownHostException", e);
		} catch (MalformedURLException e) 
		{
			LOG.error("JMXServer start failed with MalformedURLException", e);
		} catch (IOException e) 
		{
			LOG.error("JMXServer start failed with IOException", e);
		} catch (NumberFormatException e) 
		{
			LOG.error("JMXServer start failed with NumberFormatException", e);
		}
	}
	
	private static JMXServiceURL getJmxUrl(String jmxIp, String cport,String rmiport) throws MalformedURLException
	{
		final String JMXUrl = "service:jmx:rmi://%s:%s/jndi/rmi://%s:%s/jmxrmi";
		return new JMXServiceURL(String.format(JMXUrl, jmxIp, cport, jmxIp, rmiport));
	}
	
	private static class RMIServerSocketFactoryImpl implements RMIServerSocketFactory 
	{
		private final InetAddress localAddress;
		
		public RMIServerSocketFactoryImpl(InetAddress pAddress) 
		{
			localAddress = pAddress;
		}
	
		@Override
		public ServerSocket createServerSocket(int pPort) throws IOException 
		{
			// A backlog of 0 lets the factory choose its default queue length; the third argument
			// binds the socket to the one configured address.
			return ServerSocketFactory.getDefault().createServerSocket(pPort,0, localAddress);
		}
	}
}
