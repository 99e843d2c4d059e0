/*
 * Mutable holder for a named server's host and port; the application builds one from saved
 * settings, and the setters replace each value without any checks.
 */
package com.brisalio.ipower;

public class IPServer 
{
	private String m_serverName;
	private String m_serverIP;
	private int m_serverPort;
	
	public IPServer(String serverName, String serverIP, int serverPort)
	{
		m_serverName = serverName;
		m_serverIP = serverIP;
		m_serverPort = serverPort;
	}
	
	public String getName()
	{
		return m_serverName;
	}
	
	public void setName(String serverName)
	{
		m_serverName = serverName;
	}
	
	public String getIP()
	{
		return m_serverIP;
	}
	
	public void setIP(String serverIP)
	{
		m_serverIP = serverIP;
	}
	
	public int getPort()
	{
		return m_serverPort;
	}
	
	public void setPort(int serverPort)
	{
		m_serverPort = serverPort;
	}
}
