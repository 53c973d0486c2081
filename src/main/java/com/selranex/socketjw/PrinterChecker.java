package com.selranex.socketjw;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Reads the printer set-up from printer.bin in the data folder, one "key=value" a line:
 * ps_printer, ps_args, pcl6_printer, pcl6_args, xps_printer, xps_args (converter program and its
 * "%source% %target%" arguments), printers (the default printer list) and "host" or "host:port"
 * (the printers for that RDP host). A printer list is what NSIOServer.parsePrinters reads.
 * Without printer.bin nothing changes: PDF printers only.
 */
public final class PrinterChecker implements Runnable {
	@Override
	public final void run() {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(NSIOServer.getDataDir() + "printer.bin"), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return;
		}
		synchronized (NSIOServer.printLock) {
			// The converters come first, since parsePrinters keeps ps, pcl6 and xps printers only
			// when their converter is set.
			for (int pass = 0; pass < 2; pass++) {
				if (pass == 1) {
					NSIOServer.printers = null;
					NSIOServer.extraCache.clear();
				}
				for (String line : lines) {
					int eq = line.indexOf('=');
					if (eq <= 0)
						continue;
					String key = line.substring(0, eq).trim();
					String value = line.substring(eq + 1).trim();
					switch (key.toLowerCase()) {
					case "ps_printer": NSIOServer.psPrinter = value; break;
					case "ps_args": NSIOServer.psArgs = value; break;
					case "pcl6_printer": NSIOServer.pcl6Printer = value; break;
					case "pcl6_args": NSIOServer.pcl6Args = value; break;
					case "xps_printer": NSIOServer.xpsPrinter = value; break;
					case "xps_args": NSIOServer.xpsArgs = value; break;
					default:
						if (pass == 0)
							break;
						Object[] list = NSIOServer.parsePrinters(value);
						if (key.equals("printers"))
							NSIOServer.printers = list;
						else if (list != null)
							NSIOServer.extraCache.put(key, list);
					}
				}
			}
		}
		System.out.println("Printer check done: ps=" + NSIOServer.psPrinter + " pcl6=" + NSIOServer.pcl6Printer + " xps=" + NSIOServer.xpsPrinter);
	}
}
