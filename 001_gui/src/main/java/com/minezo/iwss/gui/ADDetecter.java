/*
 * Runs an external directory-lookup command through /bin/sh and turns its output into lists of
 * ADHost entries. The command path, domain, account, password and maximum server count are set
 * through the constructor or setters before getAdHost is called, and each value is escaped and
 * double-quoted into one shell command line. Output lines that hold six bracketed fields become
 * hosts: the "gc" type goes to one list and every other type to the other. getAdHost returns 0
 * when the output is read through, or 1 on any Throwable.
 */
package com.minezo.iwss.gui;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ADDetecter {
	protected String command;
    protected String user;
    protected String pass;
    protected String domain;
    private String maxServer;

	public ADDetecter(String command, String user, String pass, String domain, String max) {
		this.command = command;
		this.user = user;
		this.pass = pass;
		this.domain = domain;
		this.maxServer = max;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	* User
	*/
	public void setUser(String userName) {
		this.user = userName;
	}

	/**
	* Password
	*/
	public void setPass(String password) {
		this.pass = password;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * @return the maxServer
	 */
	public String getMaxServer() {
		return maxServer;
	}

	/**
	 * @param maxServer the maxServer to set
	 */
	public void setMaxServer(String maxServer) {
		this.maxServer = maxServer;
	}

	// Escapes characters that are special inside a double-quoted shell argument
	private String escapeParam(String strParam){
		String afterParam = strParam;
		afterParam = afterParam.replace("\\", "\\\\");
		afterParam = afterParam.replace("\"", "\\\"");
		afterParam = afterParam.replace("$", "\\$");
		afterParam = afterParam.replace("`", "\\`");
		return afterParam;
	}

	public int getAdHost(ArrayList<ADHost> gc_hosts, ArrayList<ADHost> dc_hosts){
		try {
			// These locals shadow the fields; the local domain is reused later for parsed output,
			// but only after the command string has been built.
			String domain = escapeParam(this.domain);
			String user = escapeParam(this.user);
			String pass = escapeParam(this.pass);
			String maxServer = escapeParam(this.maxServer);
			Runtime rt = Runtime.getRuntime ();

			String[] cmd = new String[3];
			cmd[0] = "/bin/sh";
			cmd[1] = "-c";
			cmd[2] = command + " --domain \"" + domain + "\" --account \"" + user + "\" --password \"" + pass + "\" --maxserver \"" + maxServer + "\"";

			Process proc = rt.exec (cmd);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = null;
			while((line = bufferedReader.readLine()) != null){
				// Every line is echoed to the UI error output before parsing, including lines that
				// are skipped.
				IWSSUtil.UI_err_println (line);

				String port = null;
				String host = null;
				String type = null;
				String res_time = null;
				String ldaps_mode = null;
				String gp = null;

			    Pattern pattern = Pattern.compile("\\[(.*?)\\]");
			    Matcher matcher = pattern.matcher(line);

			    if (!matcher.find()) continue;
			    gp = matcher.group();
			    domain = gp.substring(1,gp.length()-1);

			    if (!matcher.find()) continue;
			    gp = matcher.group();
			    type = gp.substring(1,gp.length()-1);

			    if (!matcher.find()) continue;
			    gp = matcher.group();
			    host = gp.substring(1,gp.length()-1);

			    if (!matcher.find()) continue;
			    gp = matcher.group();
			    port = gp.substring(1,gp.length()-1);

			    if (!matcher.find()) continue;
			    gp = matcher.group();
			    res_time = gp.substring(1,gp.length()-1);

			    if (!matcher.find()) continue;
			    gp = matcher.group();
			    ldaps_mode = gp.substring(1,gp.length()-1);

			    // A non-numeric port, time or mode throws, which ends the whole scan with return
			    // 1; hosts added before that stay in the lists.
			    ADHost chost = new ADHost(host, Integer.parseInt(port), Double.parseDouble(res_time), type, Integer.parseInt(ldaps_mode));
			    if (type.compareTo("gc")==0) {
			    	gc_hosts.add(chost);
			    } else {
			    	dc_hosts.add(chost);
			    }
			}
			bufferedReader.close();
			// Output is read to the end before waiting, and the exit status is not checked.
			proc.waitFor();
		} catch (Throwable t)
		{
			t.printStackTrace();
			return 1;
		}
        return 0;
	}
}
