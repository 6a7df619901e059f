package com.talnoro.ghviewer.rules.server;

import com.talnoro.a3.a3core.A3Message;
import com.talnoro.a3.a3core.DefaultMessage;
import com.talnoro.a3.a3core.DefaultMessageField;
import com.talnoro.a3.a3core.MessageFormatter;
import com.talnoro.a3.a3core.Transport;
import com.talnoro.a3.a3core.TransportMessageEvent;
import com.talnoro.a3.a3core.TransportMessageListener;
import com.talnoro.utils.GHException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers a service information request by replying to the requester, then publishing the same
 * body on PUBLISH.SUBJECT.
 */
public class RulesServerComms 
{
	/* Transport for API requests */
	private final Transport m_transport = null;
	
	/* Formatter for API responses */
	private final MessageFormatter m_formatter = null;
	
	/** Rules server logger */
	private Logger LOG = null;
	   
	/**
	 * Internal class to handle A3 transport messages.
	 */
	private class A3TransportHandler implements TransportMessageListener
	{
		public void destroy()
		{
		}
	
		public void onMessage(TransportMessageEvent event)
		{
			// Reply to the request with the services information and also publish it.

            LOG.log(Level.INFO, "Request for service information received");
			
			// Create the body and header of response message.
			DefaultMessage body = new DefaultMessage();
			DefaultMessage header = new DefaultMessage();
			// Add the services information to the body of the message
			ServiceAgentFactory.getServicesInfo(body);		
			
			LOG.log(Level.FINE, "Services Info: " + body.toString());

			body.getFieldCount();
			
            
			// The reply goes out with an empty header. The subject field is added only afterwards,
			// for the publish. If the reply fails, the publish is skipped and the failure is
			// logged.
			try
			{
				// Send message as a reply.
				m_transport.sendReply(null, new A3Message(header, body), event.getMessage(), m_formatter);

				// Send the message on the PUBLISH.SUBJECT for listening parties
				header.add(new DefaultMessageField("subject", "PUBLISH.SUBJECT"));
				m_transport.publish(null, new A3Message(header, body), m_formatter);
				
				LOG.log(Level.FINE, "Published on subject PUBLISH.SUBJECT");
			}
			catch (GHException e)
			{
				LOG.log(Level.SEVERE, "Exception sending reply from API receiver: " + e.getMessage());
			}

		}
	}
}
