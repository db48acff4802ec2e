package com.minezo.iwss.gui;

/**
 * One AD server found by ADDetecter: a global catalog ("gc") or a domain controller ("dc").
 */
public class ADHost {
	private String host;
	private int port;
	private double responseTime;
	private String type;
	private int ldapsMode;

	public ADHost(String host, int port, double responseTime, String type, int ldapsMode) {
		this.host = host;
		this.port = port;
		this.responseTime = responseTime;
		this.type = type;
		this.ldapsMode = ldapsMode;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * @return the seconds the detector took to reach the host
	 */
	public double getResponseTime() {
		return responseTime;
	}

	public String getType() {
		return type;
	}

	public int getLdapsMode() {
		return ldapsMode;
	}
}
