/*
 * Checks, through its assertions, how ADDetecter.getAdHost sorts the records that a detect command
 * prints into the gc and dc lists, and which records it drops.
 */
package com.minezo.iwss.gui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class ADDetecterTest {
	@Test
	public void findsReachableServersOfTheDomain() throws Exception {
		// Only ad listens; closed is shut at once, so nothing listens on closedPort.
		try (ServerSocket ad = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
			int closedPort = closed.getLocalPort();
			closed.close();
			File table = File.createTempFile("ad-hosts", ".txt");
			table.deleteOnExit();
			int port = ad.getLocalPort();
			// Of these four rows, only the gc row and the dc row with ldapsMode 1 are expected
			// back; the dc row on closedPort and the other.test row are not.
			Files.writeString(table.toPath(), "corp.test gc localhost " + port + " 0\n"
					+ "corp.test dc localhost " + closedPort + " 0\n"
					+ "corp.test dc localhost " + port + " 1\n"
					+ "other.test dc localhost " + port + " 0\n");
			ArrayList<ADHost> gc = new ArrayList<ADHost>();
			ArrayList<ADHost> dc = new ArrayList<ADHost>();
			new ADDetecter("AD_HOSTS=" + table + " ../stubs/ad-detect", "admin", "pa\"ss", "corp.test", "5").getAdHost(gc, dc);
			assertEquals(1, gc.size());
			assertEquals(port, gc.get(0).getPort());
			assertEquals("gc", gc.get(0).getType());
			assertEquals(1, dc.size());
			assertEquals(1, dc.get(0).getLdapsMode());
		}
	}

	@Test
	public void skipsLinesThatDoNotParse() {
		ArrayList<ADHost> gc = new ArrayList<ADHost>();
		ArrayList<ADHost> dc = new ArrayList<ADHost>();
		// The echoed text that is not a bracketed record is expected to give no host.
		new ADDetecter("echo no servers; echo '[d][dc][h][389][0.5][0]' #", "u", "p", "d", "1").getAdHost(gc, dc);
		assertEquals(0, gc.size());
		assertEquals(1, dc.size());
		assertEquals("h", dc.get(0).getHost());
	}
}
