/*
 * Drives this device's side of a keepalived-based HA group by talking to a source device's
 * /rest/haproxy endpoints with single-attempt HTTP POSTs. Two sync paths fetch data and apply it
 * locally. One downloads keepalived.conf and restarts keepalived. The other reads the member list,
 * rebuilds the local device table through HaProxyManager and installs the generated event scripts.
 * Two register overloads replace the local device table with the source entry and put it back from
 * a JSON snapshot if registration fails, and unRegisterMember stops keepalived on success. Every
 * method returns an int code, 0 meaning success, and the sync paths call IWSSInfo.SetChangeFlag
 * only after a successful apply.
 */
package com.minezo.iwss.gui;

import com.minezo.iwss.policy.JdbcHelper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class HaProxyReceiver {
	/**
	 * Reads the Device, Protocol, Port and Password keys from the source map and decrypts the
	 * password. Local files and services are touched only when the download returns 0, and the
	 * shell commands' own results are not checked. The return value is either 0 or 3, as passed
	 * through from getConfigurationFromSource.
	 */
	public static int syncConfigFromSource(Map<String, String> source) {
		int errorCode = 0;

        String sourceIP = source.get("Device");
        String protocol = source.get("Protocol");
        String port = source.get("Port");
        String encryptedPass = source.get("Password");
		String passwd = IWSSJNI.DecryptPasswd(encryptedPass);

		errorCode = getConfigurationFromSource(sourceIP, protocol, port, passwd);

		if(errorCode == 0) {
			String cmd = "cp -f /var/iwss/haproxy/keepalived.conf /etc/keepalived/keepalived.conf";
			IWSSUtil.exeUihelperCmd("cp keepalived.conf", cmd);

			cmd = "/etc/init.d/keepalived restart";
			IWSSUtil.exeUihelperCmd("restart keepalived", cmd);
			cmd = "chkconfig keepalived on";
			IWSSUtil.exeUihelperCmd("start keepalived in bootup", cmd);

			IWSSInfo.SetChangeFlag();
		}

		return errorCode;
	}

	public static int getConfigurationFromSource(String source, String protocol, String port, String passwd) {
		int errorCode = 0;
		String url = protocol + "://" + source + ":" + port + "/rest/haproxy/gethaconfig";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        String date = dateFormat.format(cal.getTime());

        PostMethod httpPost = new PostMethod(url);
        // Zero retries means exactly one attempt; the read timeout is 60 seconds.
        httpPost.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
        httpPost.getParams().setSoTimeout(1 * 60 * 1000);

        httpPost.addParameter("date", date);
        httpPost.addParameter("auth", passwd);
        try {
			HttpClient httpClient = new HttpClient();
			int statusCode = httpClient.executeMethod(httpPost);
			if(statusCode == 200){
				// The old file is removed only after a 200 reply. A non-200 status leaves it
				// untouched, while an error during the copy returns 3 and can leave a partial file
				// behind.
				IWSSUtil.exeUihelperCmd("remove old configuration file", "rm -f /var/iwss/haproxy/keepalived.conf");
				InputStream inStream = httpPost.getResponseBodyAsStream();
				OutputStream outStream = new FileOutputStream("/var/iwss/haproxy/keepalived.conf");
				try {
					// The body is streamed to disk in 1024-byte chunks, so the configuration is
					// never held whole in memory.
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					while ((bytesRead = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, bytesRead);
					}
				} finally {
					inStream.close();
					outStream.close();
				}
			} else {
				errorCode = 3;
				IWSSUtil.UI_out_println("HaProxy: HaProxyReceiver: cannot get configuration from " + source);
			}
		} catch (Exception ex) {
			errorCode = 3;
			System.out.println("HaProxy: HaProxyReceiver: get configuration from " + source + " error.");
			ex.printStackTrace();
		} finally{
			// The connection is released on every path, including success, a non-200 status and an
			// exception.
			httpPost.releaseConnection();
		}
		return errorCode;
	}

	/**
	 * Fetches the member list into a buffer. On code 0 it rebuilds the device table from that
	 * text, generates the per-instance sendHaProxyEvent scripts, copies them into /etc/keepalived
	 * and makes them executable (mode 755). It returns 0, or 4 when the fetch fails.
	 */
	public static int syncMemberListFromSource(Map<String, String> source) {
		int errorCode = 0;

        String sourceIP = source.get("Device");
        String protocol = source.get("Protocol");
        String port = source.get("Port");
        String encryptedPass = source.get("Password");
		String passwd = IWSSJNI.DecryptPasswd(encryptedPass);

		StringBuffer memberList = new StringBuffer();

		errorCode = getMemberListFromSource(sourceIP, protocol, port, passwd, memberList);

		if(errorCode == 0) {
			HaProxyManager.restoreDeviceTable(memberList.toString());

			HaProxyManager.produceSendEventScript(memberList.toString());
			String cmd = "cp -f /var/iwss/haproxy/sendHaProxyEvent_VI_*.sh /etc/keepalived/";
			IWSSUtil.exeUihelperCmd("cp sendHaProxyEvent.sh", cmd);
			cmd = "chmod 755 /etc/keepalived/sendHaProxyEvent_VI_*.sh";
			IWSSUtil.exeUihelperCmd("chown 755 sendHaProxyEvent.sh", cmd);

		}

		if(errorCode == 0) {
			IWSSInfo.SetChangeFlag();
		}

		return errorCode;

	}

	/**
	 * memberList is an output parameter that the caller passes in empty. The response is appended
	 * one char at a time through a reader that uses the platform default charset. Any partial
	 * content from a failed read is ignored, because the caller acts on it only when the code is
	 * 0.
	 */
	public static int getMemberListFromSource(String source, String protocol, String port, String passwd, StringBuffer memberList) {
		int errorCode = 0;
		String url = protocol + "://" + source + ":" + port + "/rest/haproxy/getmemberlist";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        String date = dateFormat.format(cal.getTime());

        PostMethod httpPost = new PostMethod(url);
        httpPost.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
        httpPost.getParams().setSoTimeout(1 * 60 * 1000);

        httpPost.addParameter("date", date);
        httpPost.addParameter("auth", passwd);
        try {
			HttpClient httpClient = new HttpClient();
			int statusCode = httpClient.executeMethod(httpPost);
			if(statusCode == 200) {
				// The memberList.json file is deleted, but the new body goes only into the buffer,
				// not into that file.
				IWSSUtil.exeUihelperCmd("remove old configuration file", "rm -f /var/iwss/haproxy/memberList.json");

				InputStream inStream = httpPost.getResponseBodyAsStream();
				Reader reader = new InputStreamReader(inStream);
				int tempByte = 0;
				while ((tempByte = reader.read()) != -1) {
					memberList.append( (char) tempByte);
				}
				System.out.println("memberList: " + memberList.toString());
				reader.close();
			} else {
				errorCode = 4;
				IWSSUtil.UI_out_println("HaProxy: HaProxyReceiver: cannot get memberlist from " + source);
			}
		} catch (Exception ex) {
			errorCode = 4;
			System.out.println("HaProxy: HaProxyReceiver: get memberlist from " + source + " error.");
			ex.printStackTrace();
		} finally{
			httpPost.releaseConnection();
		}
		return errorCode;
	}

	/**
	 * IPv4 registration. It sends the user, password, virtual IP, interface and data IP to the
	 * source's register endpoint. Codes are 0 for 200, 1 for 401 or any exception, 2 for 403, 9
	 * for 400, 10 for 409, and 5 for any other status or a failed device-table read. On every
	 * nonzero code after the table swap, the previous table is restored.
	 */
	public static int registerMember(String source, String protocol, String port, String user, String passwd, String vip, String interf, String dataIP) {
		int errorCode = 0;
		String url = protocol + "://" + source + ":" + port + "/rest/haproxy/register";
		IWSSUtil.UI_out_println("HaProxy: registerMember: soure url : " + url);
        PostMethod httpPost = new PostMethod(url);
        httpPost.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));

        // The read timeout is 10 seconds, and the connection timeout is set to the same value
        // before sending.
        httpPost.getParams().setSoTimeout(10*1000);

        httpPost.addParameter("user", user);
        httpPost.addParameter("passwd", passwd);
        httpPost.addParameter("vip", vip);
        httpPost.addParameter("interf", interf);
        httpPost.addParameter("dataIP", dataIP);

        List<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		// If reading the table fails, the method returns 5 before the table is changed, so there
		// is nothing to restore.
		ResultSet result = JdbcHelper.query( "GetHaProxyDeviceList" );
		try
		{
			while( result.next() )
			{
				HashMap<String,String> device = new HashMap<String,String>();
				device.put("Device", result.getString("Device"));
				device.put("Protocol", result.getString("Protocol"));
				device.put("Port", result.getString("Port"));
				device.put("Password", result.getString("Password"));
				device.put("VirtualIP", result.getString("VirtualIP"));
				device.put("Interface", result.getString("Interface"));
				device.put("DataIP", result.getString("DataIP"));
				list.add(device);
			}
		} catch( Exception e ) {
			System.out.println("HaProxy: HaProxyManager: get all devices fail");
			e.printStackTrace();
			return 5;
		} finally {
			JdbcHelper.closeResultSet(result);
		}

        // The snapshot must be built before deleteAllDevice; it is the only copy that
        // restoreDeviceTable can put back, in the form {"deviceList":[{...},...]}.
        JSONObject jo = new JSONObject();
        JSONArray ja = JSONArray.fromObject( list );
        jo.put("deviceList", ja);

        System.out.println("Cloud backup tb_ha_proxy: " + jo.toString());

		HaProxyManager.deleteAllDevice();
		// The local table now holds only the source. The IPv6 virtual IP, the next argument and
		// the IPv6 data IP are stored as empty strings.
		HaProxyManager.addDevice(source, protocol, port, passwd, vip, "", interf, dataIP, "");
		try {

            // These send the values of the iscan_web_protocol and iscan_web_server keys in the
            // http section as the protocol and port parameters.
            httpPost.addParameter("protocol", IWSSInfo.GetKeyValue( "http", "iscan_web_protocol" ));
            httpPost.addParameter("port", IWSSInfo.GetKeyValue( "http", "iscan_web_server" ));

			HttpClient httpClient = new HttpClient();
			httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10*1000);

			int statusCode = httpClient.executeMethod(httpPost);
            InputStream in = httpPost.getResponseBodyAsStream();
            StringBuffer sb = new StringBuffer();
            int TempByte = 0;
            while((TempByte = in.read()) != -1) {
					sb.append( (char) TempByte);
			}
			// Only the status code decides the outcome; for example a 409 restores the snapshot
			// and returns 10.
			if(statusCode != 200){
				if(statusCode == 401) {
					HaProxyManager.restoreDeviceTable(jo.toString());
					errorCode = 1;
				}
				else if(statusCode == 403) {
					HaProxyManager.restoreDeviceTable(jo.toString());
					errorCode = 2;
				} else if(statusCode == 400) {
					HaProxyManager.restoreDeviceTable(jo.toString());
				    errorCode = 9;
				}
				else if(statusCode == 409) {
					HaProxyManager.restoreDeviceTable(jo.toString());
					errorCode = 10;
				}
				else {
					HaProxyManager.restoreDeviceTable(jo.toString());
					errorCode = 5;
				}
			}
		} catch (Exception ex) {
			System.out.println("HaProxy: ReplicationReceiver: register to " + source + " error.");
			ex.printStackTrace();
			// Connection or I/O errors also roll back the table, so a failed registration never
			// leaves only the source entry in place.
			HaProxyManager.restoreDeviceTable(jo.toString());
			errorCode = 1;
		} finally{
			httpPost.releaseConnection();
		}
		return errorCode;
	}

	/**
	 * IPv6-capable registration. It follows the same steps and codes as the IPv4 overload, and
	 * also sends vip6 and dataIP6. The snapshot also carries the VirtualIP6 and DataIP6 columns,
	 * and the local source entry stores both address families.
	 */
	public static int registerMember(String source, String protocol, String port, String user, String passwd, String vip, String vip6, String interf, String dataIP, String dataIP6) {
		int errorCode = 0;
		String url = protocol + "://" + source + ":" + port + "/rest/haproxy/register";
		IWSSUtil.UI_out_println("HaProxy: registerMember: soure url : " + url);
        PostMethod httpPost = new PostMethod(url);
        httpPost.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));

        httpPost.getParams().setSoTimeout(10*1000);

        httpPost.addParameter("user", user);
        httpPost.addParameter("passwd", passwd);
        httpPost.addParameter("vip", vip);
        httpPost.addParameter("vip6", vip6);
        httpPost.addParameter("interf", interf);
        httpPost.addParameter("dataIP", dataIP);
        httpPost.addParameter("dataIP6", dataIP6);

        List<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		ResultSet result = JdbcHelper.query( "GetHaProxyDeviceList" );
		try
		{
			while( result.next() )
			{
				HashMap<String,String> device = new HashMap<String,String>();
				device.put("Device", result.getString("Device"));
				device.put("Protocol", result.getString("Protocol"));
				device.put("Port", result.getString("Port"));
				device.put("Password", result.getString("Password"));
				device.put("VirtualIP", result.getString("VirtualIP"));
				device.put("VirtualIP6", result.getString("VirtualIP6"));
				device.put("Interface", result.getString("Interface"));
				device.put("DataIP", result.getString("DataIP"));
				device.put("DataIP6", result.getString("DataIP6"));
				list.add(device);
			}
		} catch( Exception e ) {
			System.out.println("HaProxy: HaProxyManager: get all devices fail");
			e.printStackTrace();
			return 5;
		} finally {
			JdbcHelper.closeResultSet(result);
		}

        JSONObject jo = new JSONObject();
        JSONArray ja = JSONArray.fromObject( list );
        jo.put("deviceList", ja);

        System.out.println("Cloud backup tb_ha_proxy: " + jo.toString());

		HaProxyManager.deleteAllDevice();
		HaProxyManager.addDevice(source, protocol, port, passwd, vip, vip6, interf, dataIP, dataIP6);
		try {

            httpPost.addParameter("protocol", IWSSInfo.GetKeyValue( "http", "iscan_web_protocol" ));
            httpPost.addParameter("port", IWSSInfo.GetKeyValue( "http", "iscan_web_server" ));

			HttpClient httpClient = new HttpClient();
			httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10*1000);

			int statusCode = httpClient.executeMethod(httpPost);
            InputStream in = httpPost.getResponseBodyAsStream();
            StringBuffer sb = new StringBuffer();
            int TempByte = 0;
            while((TempByte = in.read()) != -1) {
					sb.append( (char) TempByte);
			}
			if(statusCode != 200){
				if(statusCode == 401) {
					HaProxyManager.restoreDeviceTable(jo.toString());
					errorCode = 1;
				}
				else if(statusCode == 403) {
					HaProxyManager.restoreDeviceTable(jo.toString());
					errorCode = 2;
				} else if(statusCode == 400) {
					HaProxyManager.restoreDeviceTable(jo.toString());
				    errorCode = 9;
				}
				else if(statusCode == 409) {
					HaProxyManager.restoreDeviceTable(jo.toString());
					errorCode = 10;
				}
				else {
					HaProxyManager.restoreDeviceTable(jo.toString());
					errorCode = 5;
				}
			}
		} catch (Exception ex) {
			System.out.println("HaProxy: ReplicationReceiver: register to " + source + " error.");
			ex.printStackTrace();
			HaProxyManager.restoreDeviceTable(jo.toString());
			errorCode = 1;
		} finally{
			httpPost.releaseConnection();
		}
		return errorCode;
	}

	/**
	 * Posts the decrypted password to the source's unregister endpoint. On 200 it stops keepalived
	 * and disables it at boot; a 401 returns 2, any other status 6, and an exception 1. The local
	 * device table is not changed here.
	 */
	public static int unRegisterMember(Map<String, String> source) {
		int errorCode = 0;

        String sourceIP = source.get("Device");
        String protocol = source.get("Protocol");
        String port = source.get("Port");

		String url = protocol + "://" + sourceIP + ":" + port + "/rest/haproxy/unregister";
		IWSSUtil.UI_out_println("HaProxy: unregisterMember: soure url : " + url);

        PostMethod httpPost = new PostMethod(url);
        httpPost.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
        httpPost.getParams().setSoTimeout(10*1000);
		try {
			// Decryption runs inside the try block, so any exception raised while building the
			// parameters or sending is reported as code 1.
			httpPost.addParameter("auth", IWSSJNI.DecryptPasswd(source.get("Password")));
			// The date parameter is a fixed literal here, unlike the current timestamp sent by the
			// fetch methods.
			httpPost.addParameter("date", "111111");
			HttpClient httpClient = new HttpClient();
			httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10*1000);
			int statusCode = httpClient.executeMethod(httpPost);
            InputStream in = httpPost.getResponseBodyAsStream();
            StringBuffer sb = new StringBuffer();
            int TempByte = 0;
            while((TempByte = in.read()) != -1) {
					sb.append( (char) TempByte);
			}
			if(statusCode == 200){
				String cmd = "/etc/init.d/keepalived stop";
				IWSSUtil.exeUihelperCmd("stop keepalived", cmd);
				cmd = "chkconfig keepalived off";
				IWSSUtil.exeUihelperCmd("remove keepalived in bootup", cmd);
			} else {
				if(statusCode == 401) {
					errorCode = 2;
				}
				else {
					errorCode = 6;
				}
			}

		} catch (Exception ex) {
			System.out.println("HaProxy: ReplicationReceiver: register to " + source + " error.");
			ex.printStackTrace();
			errorCode = 1;
		} finally{
			httpPost.releaseConnection();
		}
		return errorCode;
	}
}
