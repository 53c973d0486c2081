/*
 * Checks that a layout id maps, through LangCodeMap.layouts and the shared languages map, to the
 * scan-code rows of a keyboard layout.
 */
package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import com.selranex.socketjw.WebSocketServerHandler;

public class KeysetEntryTest {

	@Test
	public void layoutIdGivesTheScanCodesOfItsKlc() {
		// as KeysetChannel does with the layout id the helper program reports
		WebSocketServerHandler.languages = new ConcurrentHashMap<String, KeysetEntry>();
		new KeysetEntry("en_gb");
		String codes = WebSocketServerHandler.languages.get(LangCodeMap.layouts.get(Long.decode("0x0809"))).getScanCodes();
		String[] rows = codes.split(";");
		assertEquals("03 2 0 0032 0022", rows[1]); // Shift+2 is " on a UK keyboard
		assertEquals("56 OEM_5 0 005c 007c", rows[rows.length - 1]);
	}
}
