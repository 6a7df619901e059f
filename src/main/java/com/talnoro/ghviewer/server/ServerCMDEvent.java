/*
 * Value object pairing a received command and its parameters with the socket channel it came on.
 * The reply message stays null until a handler sets it. toString shows only the command and its
 * parameters.
 */
package com.talnoro.ghviewer.server;

import java.nio.channels.SocketChannel;

public class ServerCMDEvent 
{
	private String m_cmd;
	private String m_params;
	private SocketChannel m_cmdSock = null;
	private String m_replyMessage;
	
	public ServerCMDEvent(String p_cmd, String p_params, SocketChannel p_sock)
	{
		m_cmd = p_cmd;
		m_params = p_params;
		m_cmdSock = p_sock;
		m_replyMessage = null;
	}
	
	public String getCMD()
	{
		return m_cmd;
	}
	
	public String getParams()
	{
		return m_params;
	}
	
	public void setReplyMessage(String p_msg)
	{
		m_replyMessage = p_msg;
	}
	
	public String getReplyMessage()
	{
		return m_replyMessage;
	}
	
	public SocketChannel getCMDSocketChannel()
	{
		return m_cmdSock;
	}
	
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("[CMD: ");
		b.append(m_cmd);
		b.append(", Params: ");
		b.append(m_params);
		b.append("]");
		
		return b.toString();
	}
}
