/*
 * Serves link metadata requests for the management interface: a GET or POST names a link as the
 * last path element. The handler loads that link, builds the connector's link configuration object
 * from the stored configs and copies the request parameters into a plain string map. The "op"
 * parameter then picks one reflective call on that configuration object, such as getTables or
 * createTable. Each call takes the map and fills a LinkMetaBean, which is returned as the reply. A
 * failure inside those calls becomes a DRIVER_0013 SqoopException through callFailed, and other
 * HTTP methods get a null reply.
 */
package org.apache.sqoop.handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.connector.ConnectorManager;
import org.apache.sqoop.connector.spi.SqoopConnector;
import org.apache.sqoop.error.code.DriverError;
import org.apache.sqoop.json.JSONUtils;
import org.apache.sqoop.json.JsonBean;
import org.apache.sqoop.json.LinkMetaBean;
import org.apache.sqoop.model.ConfigUtils;
import org.apache.sqoop.model.MLink;
import org.apache.sqoop.server.RequestContext;
import org.apache.sqoop.server.RequestHandler;
import org.apache.sqoop.utils.ContextUtils;
import org.json.simple.JSONObject;

/**
 * 管理界面连接元数据查询类
 */
@SuppressWarnings({ "unused", "serial"})
public class LinkMetaRequestHandler implements RequestHandler {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(LinkMetaRequestHandler.class);
	static final String ENABLE = "enable";
	static final String DISABLE = "disable";
	
	public LinkMetaRequestHandler() {
		super();
		LOG.info("LinkRequestHandler initialized");
	}
	
	@Override
	public JsonBean handleEvent(RequestContext ctx) {
		LOG.info("xxxxx:"+ctx.getPath()+"?"+ctx.getRequest().getQueryString());
		// Only GET and POST produce a reply; DELETE, PUT and any other method return null.
		switch (ctx.getMethod()) {
			case GET:
				return this.getLinkMetaData(ctx);
			case POST:
				return this.postLinkMetaData(ctx);
			case DELETE:
			case PUT:
			default:
				return null;
		}
	}

	/**
	 * Get meta data
	 */
	private JsonBean getLinkMetaData(RequestContext ctx) {
		// The link name is the last URL element, e.g. a path ending in /mylink gives "mylink". The
		// link's connector decides which configuration class the stored configs are bound into.
		String linkName = ctx.getLastURLElement();
		MLink link = HandlerUtils.getLinkFromLinkName(linkName);
		SqoopConnector connector = ConnectorManager.getInstance().getSqoopConnector(link.getConnectorName());
		// Every op below is looked up by name on this configuration object, so an op only works
		// when the connector's link configuration class has a public method of that name taking a
		// Map.
		Object configInstance = ConfigUtils.fromConfigs(link.getConnectorLinkConfig().getConfigs(), connector.getLinkConfigurationClass());
		LinkMetaBean linkMetaBean = new LinkMetaBean();
		String op = ctx.getRequest().getParameter("op");
		
		HttpServletRequest request = ctx.getRequest();
		Map parameterMap = request.getParameterMap();
		if(null == parameterMap){
			LOG.error("Patameter map is null.");
			return null;
		}
		
		Map<String, String> parameters = new HashMap<String, String>();
		// Only the first value of each parameter is kept, since getParameter returns the first of
		// several values. Every parameter, including op itself, is handed to the connector method.
		for(Object key : parameterMap.keySet()){
			String strKey = key.toString();
			String value = request.getParameter(strKey);
			// Values of parameters whose name contains "Separator" are run through
			// ContextUtils.unescapeSeparator first; every other value is passed as sent.
			if(null !=strKey && strKey.contains("Separator"))
			{
				value = ContextUtils.unescapeSeparator(value);
			}
			parameters.put(strKey, value);
		}
		
		// A missing op is treated as empty, and an empty or unknown op falls to default, so the
		// reply is an empty LinkMetaBean rather than an error.
		switch(op == null ? "" : op)
		{
			case "getSchema":
				this.getSchema(parameters, configInstance, linkMetaBean);
				break;
			case "getTable":
				this.getTable(parameters, configInstance, linkMetaBean);
				break;
			case "getFieldBySql":
				this.getFieldBySql(parameters, configInstance, linkMetaBean);
				break;
			// This op fills both the field list and a sample from the same parameters; if the
			// field lookup throws, the sample call is never reached.
			case "getField":
				this.getField(parameters, configInstance, linkMetaBean);
				this.getSample(parameters, configInstance, linkMetaBean);
				break;	
			case "getSampleByPath":
				this.getSampleByPath(parameters, configInstance, linkMetaBean);
				break;
			case "getRecordsByTable":
				this.getRecordsByTable(parameters, configInstance, linkMetaBean);
				break;
			default:
				break;
		}
		
		return linkMetaBean;
	}
	
	
	/**
	 * Post meta data
	 */
	private JsonBean postLinkMetaData(RequestContext ctx) {
		String linkName = ctx.getLastURLElement();
		MLink link = HandlerUtils.getLinkFromLinkName(linkName);
		SqoopConnector connector = ConnectorManager.getInstance().getSqoopConnector(link.getConnectorName());
		Object configInstance = ConfigUtils.fromConfigs(link.getConnectorLinkConfig().getConfigs(), connector.getLinkConfigurationClass());
		LinkMetaBean linkMetaBean = new LinkMetaBean();
		String op = ctx.getRequest().getParameter("op");
		
		HttpServletRequest request = ctx.getRequest();
		Map parameterMap = request.getParameterMap();
		if(null == parameterMap){
			LOG.error("Patameter map is null.");
			return null;
		}
		
		Map<String, String> parameters = new HashMap<String, String>();
		for(Object key : parameterMap.keySet()){
			String strKey = key.toString();
			String value = request.getParameter(strKey);
			if(null !=strKey && strKey.contains("Separator"))
			{
				value = ContextUtils.unescapeSeparator(value);
			}
			parameters.put(strKey, value);
		}
		
		// The request body is read as JSON and passed on as a string under "jsonbody". It is put
		// after the query parameters, so it replaces any parameter of that name.
		JSONObject jsonObj = JSONUtils.parse(ctx.getReader());
		parameters.put("jsonbody", jsonObj.toJSONString());
		switch(op == null ? "" : op)
		{
			case "createTable":
				this.createTable(parameters, configInstance, linkMetaBean);
				break;
			default:
				break;
		}
		
		return linkMetaBean;
	}
	
	
	//schema part
	private void getSchema(Map<String, String>request, Object configInstance, LinkMetaBean linkMetaBean)
	{
		try 
	    {
	    	// Each lookup method follows one pattern: find the public one-argument Map method by
	    	// name, invoke it with the parameter map, cast the result and store it in the bean.
	    	// Any exception, including a missing method, goes through callFailed.
	    	Method method = configInstance.getClass().getMethod("getSchema", Map.class);
	    	Object[] arguments = {request};
	    	List<String> schemas = (List<String>) method.invoke(configInstance, arguments);
	    	linkMetaBean.setSchemas(schemas);    	
	    } catch (Exception e) 
	    {
	    	LOG.error("Get getSchema error.", e);
	    	throw callFailed(e);
	    }

	}
	
	private void getTable(Map<String, String>request, Object configInstance, LinkMetaBean linkMetaBean)
	{
		try 
	    {
	    	Method method = configInstance.getClass().getMethod("getTables", Map.class);
	    	Object[] arguments = {request};
	    	List<String> tables = (List<String>) method.invoke(configInstance, arguments);
	    	linkMetaBean.setTables(tables);    	
	    } catch (Exception e) 
	    {
	    	LOG.error("Get getSchema error.", e);
	    	throw callFailed(e);
	    }
	}
	
	private void getField(Map<String, String>request, Object configInstance, LinkMetaBean linkMetaBean)
	{
		try 
	    {
	    	Method method = configInstance.getClass().getMethod("getFieldByTable", Map.class);
	    	Object[] arguments = {request};
	    	List<LinkMetaBean.Field> fields = (List<LinkMetaBean.Field>) method.invoke(configInstance, arguments);
	    	linkMetaBean.setFields(fields);    	
	    } catch (Exception e) 
	    {
	    	LOG.error("Get getSchema error.", e);
	    	throw callFailed(e);
	    }
	}

	private void getFieldBySql(Map<String, String>request, Object configInstance, LinkMetaBean linkMetaBean)
	{
		try 
	    {
	    	Method method = configInstance.getClass().getMethod("getFieldBySql", Map.class);
	    	Object[] arguments = {request};
	    	List<LinkMetaBean.Field> fields = (List<LinkMetaBean.Field>) method.invoke(configInstance, arguments);
	    	linkMetaBean.setFields(fields);    	
	    } catch (Exception e) 
	    {
	    	LOG.error("Get getSchema error.", e);
	    	throw callFailed(e);
	    }
	}
	
	private void getSample(Map<String, String>request, Object configInstance, LinkMetaBean linkMetaBean)
	{
		try 
	    {
	    	Method method = configInstance.getClass().getMethod("getSampleByTable", Map.class);
	    	Object[] arguments = {request};
	    	List<String> sample = (List<String>) method.invoke(configInstance, arguments);
	    	linkMetaBean.setSample(sample);    	
	    } catch (Exception e) 
	    {
	    	LOG.error("Get getSchema error.", e);
	    	throw callFailed(e);
	    }
	}

	private void getSampleByPath(Map<String, String>request, Object configInstance, LinkMetaBean linkMetaBean)
	{
		try 
	    {
	    	Method method = configInstance.getClass().getMethod("getSample", Map.class);
	    	Object[] arguments = {request};
	    	List<String> sample = (List<String>) method.invoke(configInstance, arguments);
	    	linkMetaBean.setSample(sample);    	
	    } catch (Exception e) 
	    {
	    	LOG.error("Get getSchema error.", e);
	    	throw callFailed(e);
	    }
	}
	
	private void getRecordsByTable(Map<String, String>request, Object configInstance, LinkMetaBean linkMetaBean)
	{
		try 
	    {
	    	Method method = configInstance.getClass().getMethod("getRecordsByTable", Map.class);
	    	Object[] arguments = {request};
	    	// The result is cast to HBaseRecordAndColumnFamily; a connector returning another type
	    	// raises ClassCastException, which the catch below also turns into a DRIVER_0013
	    	// error.
	    	LinkMetaBean.HBaseRecordAndColumnFamily hbaseRecordAndColumnFamily = 
	    			(LinkMetaBean.HBaseRecordAndColumnFamily) method.invoke(configInstance, arguments);
	    	linkMetaBean.sethbaseRecordAndColumnFamily(hbaseRecordAndColumnFamily);    	
	    } catch (Exception e) 
	    {
	    	LOG.error("Get getSchema error.", e);
	    	throw callFailed(e);
	    }
	}
	
	/**
	 * The failure of a link metadata call (the connector's method failed or is missing), answered
	 * as an error reply with the connector's message.
	 */
	private static SqoopException callFailed(Exception e)
	{
		// Invocation failures are unwrapped to the connector's own exception, so its message
		// rather than the reflection wrapper's reaches the reply; for a SqoopException only its
		// original message is kept.
		Throwable te = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
		if(te instanceof SqoopException)
		{
			return new SqoopException(DriverError.DRIVER_0013, ((SqoopException)te).getOriginalMessage(), te);
		}
		// Any other cause is described by toString, e.g. an IllegalStateException with message "no
		// table" yields "java.lang.IllegalStateException: no table".
		return new SqoopException(DriverError.DRIVER_0013, te.toString(), te);
	}

	private void createTable(Map<String, String>request, Object configInstance, LinkMetaBean linkMetaBean)
	{
		try 
	    {
	    	// createTable returns nothing to store, so on success the reply is an empty bean.
	    	Method method = configInstance.getClass().getMethod("createTable", Map.class);
	    	Object[] arguments = {request};
	    	method.invoke(configInstance, arguments); 	
	    } catch (InvocationTargetException e)
		{
	    	// Only the connector's own failures go through callFailed. Reflection failures below
	    	// keep just their message and attach no cause, and other runtime exceptions propagate
	    	// unchanged.
	    	throw callFailed(e);
		} catch (IllegalAccessException | IllegalArgumentException | SecurityException| NoSuchMethodException e)
		{
			throw new SqoopException(DriverError.DRIVER_0013, e.getMessage());
		}

	}

}
