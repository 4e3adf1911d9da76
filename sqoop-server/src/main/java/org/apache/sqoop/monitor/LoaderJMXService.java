package org.apache.sqoop.monitor;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * LoaderJMXService registers the loader status MBean in the JMX service
 */
public class LoaderJMXService {
	private static final Logger LOG = Logger.getLogger(LoaderJMXService.class);
	
	//default jmx url
	private static final String jmxAddr = "service:jmx:rmi:///jndi/rmi://127.0.0.1:21353/jmxrmi";

	public void addMonitorItem() 
	{
		JMXConnector connector = getJMXConnector(LoaderJMXService.jmxAddr);
		if(connector == null)
		{
			LOG.error("There is no JMXConnector.");
			return;
		}
		
		ObjectName objName = null;
		try 
		{
			objName = new ObjectName("org.apache.sqoop.monitor.loaderservice:type=LoaderServiceStatusMBean");
			// createMBean has the server instantiate the class by name through its public
			// no-argument constructor, which is why LoaderServiceStatus reads its MonitorService
			// from a static field. The MBean stays registered in the server after the connector is
			// closed below.
			connector.getMBeanServerConnection().createMBean(LoaderServiceStatus.class.getName(), objName);
			
			LOG.info("Successful. The new JMX Monitoring item named " + objName.getCanonicalName() + 
					"has been added in JMX service: " + LoaderJMXService.jmxAddr);

		} catch (MalformedObjectNameException e) 
		{
			LOG.error("Initialize monitor Failed. In the ObjectName: " + e.getMessage());
		} catch (InstanceAlreadyExistsException e) 
		{
			LOG.error("Initialize monitor Failed. The MBean names " + e.getMessage() + " to be added has been already under the control of the MBean server.");
		} catch (Exception e) 
		{
			LOG.error("Initialize monitor Failed. " + e.getMessage());
		} finally
		{
			try
			{
				connector.close();
			} catch (IOException e)
			{
				LOG.warn("Closing the JMXConnector failed. " + e.getMessage());
			}
		}
	
	}

	public JMXConnector getJMXConnector(String jmxURL)
	{
		// Null is returned for an empty URL, a malformed one, or any I/O failure while connecting,
		// e.g. nothing listening on the port, so callers must check for null.
		if(jmxURL == null || jmxURL.length() == 0) {
			return null;
		}
		
		JMXServiceURL url = null;
		JMXConnector jmxc = null;
		try {
			//connect to JMX service
			url = new JMXServiceURL(jmxURL);
			jmxc = JMXConnectorFactory.connect(url);
			
		}catch(MalformedURLException e) {
			return null;
		}catch(IOException e) {
			return null;
		}
		return jmxc;
		
	}

}
