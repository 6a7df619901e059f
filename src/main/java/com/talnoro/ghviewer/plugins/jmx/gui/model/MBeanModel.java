package com.talnoro.ghviewer.plugins.jmx.gui.model;

import com.talnoro.utils.JMXServiceURLFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * <p>
 * Models the MBeans of a JMX server, grouped by domain.
 * </p>
 * 
 * <p>
 * Call {@link #refresh()} to query the MBean names from the server, then
 * query the model.
 * </p>
 * 
 * 
 */
public class MBeanModel {
	private abstract class WithConnection {
		public final void execute() throws IOException {
			// Each execute opens a new connection and always closes it, even if call throws an
			// unchecked exception.
			JMXConnector connector = JMXConnectorFactory.connect(m_mbeanServerURL);
			
			try {
	            call(connector.getMBeanServerConnection());
            } 
			finally {
				connector.close();
           }        
		}

		/**
		 * call cannot throw checked exceptions, so only connect or close surface IOException.
		 */
		protected abstract void call(MBeanServerConnection connection);
	}
	private WithConnection m_refresher = new WithConnection() {
		@Override
		protected void call(MBeanServerConnection connection) {
			X_doRefresh(connection);
		}
	};
	
	private final JMXServiceURL m_mbeanServerURL;

	/**
	 * Query error from the last refresh, rethrown by refresh after the connection has closed.
	 */
	private IOException m_refreshException;

	private Map<String, List<ObjectName>> m_domainToBeanNames;

	private class GetMBeanInfo extends WithConnection {
		private final ObjectName m_mbeanName;
		private MBeanInfo m_result;
		/**
		 * Server errors are kept here and rethrown by getResult after the connection has closed.
		 */
		private Exception m_exception;

		public GetMBeanInfo(ObjectName mbeanName) {
			m_mbeanName = mbeanName;
        }

		@Override
        protected void call(MBeanServerConnection connection) {
			try {
				m_result = connection.getMBeanInfo(m_mbeanName);
            } catch (Exception e) {
	            m_exception = e;
            }        
        }

		public MBeanInfo getResult() throws Exception {
			if( m_exception != null) {
				throw m_exception;
			}
			return m_result;
		}
	};
	
	/**
	 * Never cleared, refresh included. Entries for beans that have since vanished remain.
	 */
	private final Map<ObjectName, MBeanInfo> m_beanInfoCache = new HashMap<ObjectName, MBeanInfo>();

	private MBeanModel(JMXServiceURL serviceURL) {
		m_mbeanServerURL = serviceURL;

		// Empty until refresh, so every count is zero and the domain list is empty.
		m_domainToBeanNames = new HashMap<String, List<ObjectName>>();
	}

	public static MBeanModel create(String url)
			throws MalformedURLException {
		return new MBeanModel(JMXServiceURLFactory.create(url));
	}

	/**
	 * 
	 * @return the URL this model is connected to.
	 */
	public JMXServiceURL getURL() {
		return m_mbeanServerURL;
	}

	/**
	 * Refresh the model. Requeries the MBean names from the JMX server. Note
	 * that this method is blocking and may take some time or fail if there is a
	 * problem communicating with the server
	 * 
	 * @throws IOException if the connection to the server fails
	 */
	public void refresh() throws IOException {
		m_refreshException = null;
		m_refresher.execute();
		if (m_refreshException != null) {
			throw m_refreshException;
		}
	}

	public MBeanInfo getMBeanInfo(ObjectName mbeanName) throws Exception {
		MBeanInfo ret = m_beanInfoCache.get(mbeanName);
		
		if( ret != null) {
			return ret;
		}
		
		GetMBeanInfo info = new GetMBeanInfo(mbeanName);
		info.execute();
		
		ret = info.getResult();
		// A failing lookup throws before this put, so failures are never cached and are retried on
		// the next call.
		m_beanInfoCache.put(mbeanName, ret);
		
		return ret;
	}
	
	public boolean isMBeanInfoCached(ObjectName mbeanName) {
		return m_beanInfoCache.containsKey(mbeanName);
	}
	

	public String[] getDomainNames() {
		// Order follows HashMap iteration. It stays the same only while the map is not replaced by
		// refresh.
		return m_domainToBeanNames.keySet().toArray(new String[m_domainToBeanNames.size()]);
	}

	public int getDomainCount() {
		return m_domainToBeanNames.size();
	}

	public int getDomainBeanCount(String domainName) {
		// An unknown domain causes a NullPointerException.
		return m_domainToBeanNames.get(domainName).size();
	}
	public ObjectName getBeanName(String domainName, int index) {
		return m_domainToBeanNames.get(domainName).get(index);
	}

	private void X_doRefresh(MBeanServerConnection connection) {
	    // Build a new map and swap it in whole, so readers never see a half-filled map.
	    Map<String, List<ObjectName>> domainToBeanNames = new HashMap<String, List<ObjectName>>();

		try {
			// Null name and query select every MBean on the server.
			Set<ObjectName> mbeanNames = connection.queryNames(null, null);

			for (ObjectName on : mbeanNames) {
				X_getDomainList(domainToBeanNames, on.getDomain()).add(on);
			}
			
			X_replaceBeanNames(domainToBeanNames);

		} catch (IOException e) {
			// If the query fails, the previous names stay in place and refresh() rethrows the error.
			e.printStackTrace();
			m_refreshException = e;
		}	    
    }

	private void X_replaceBeanNames(
            Map<String, List<ObjectName>> newNames) {
		m_domainToBeanNames = newNames;
    }

	private List<ObjectName> X_getDomainList(final Map<String, List<ObjectName>> domainToBeanNames, final String domainName) {
	    List<ObjectName> ret = domainToBeanNames.get(domainName);
		
		if( ret == null) {
			ret = new ArrayList<ObjectName>();
			
			domainToBeanNames.put(domainName, ret);
		}
		
	    return ret;
    }

}
