/*
 * Parses printer.bin in two passes under printLock: converters first, then printer lists. All
 * results are reset before parsing, so a missing or emptied file leaves no converters and no
 * printer lists.
 */
package com.selranex.socketjw;

/**
 * Reads printer.bin from the data folder, one entry a line:
 *   ps|pcl6|xps <program> [arguments]   the converter for that printer type, as on a command line
 *                                        (program in quotes when it holds spaces); without arguments
 *                                        they stay "%source% %target%"
 *   <printer list>                       the default printers, as NSIOServer.parsePrinters reads them
 *   <host>[:<port>]=<printer list>       the printers for one RDP host
 * Without printer.bin: no converters, so PDF printers only.
 */
public final class PrinterChecker implements Runnable {
	@Override
	public final void run() {
		String[] lines = TextUtil.readTextUtf8(NSIOServer.getDataDir() + "printer.bin").split("\r?\n");
		synchronized (NSIOServer.printLock) {
			// Defaults apply to any type the file does not name.
			NSIOServer.psPrinter = NSIOServer.pcl6Printer = NSIOServer.xpsPrinter = "";
			NSIOServer.psArgs = NSIOServer.pcl6Args = NSIOServer.xpsArgs = "%source% %target%";
			// the converters first: parsePrinters keeps ps, pcl6 and xps printers only when theirs is set
			for (String line : lines) {
				line = line.trim();
				int space = line.indexOf(' ');
				// A line without a space cannot name a converter.
				if (space < 0)
					continue;
				String type = line.substring(0, space).toLowerCase();
				String command = line.substring(space + 1).trim();
				String program = command, args = "%source% %target%";
				// "gs -q x" gives program "gs" and args "-q x"; "\"C:\\My gs\\gs.exe\" -q" gives
				// program "C:\\My gs\\gs.exe" and args "-q"; plain "gs" keeps the whole command
				// and the default args.
				int end = command.startsWith("\"") ? command.indexOf('"', 1) : command.indexOf(' ');
				if (end > 0) {
					program = command.startsWith("\"") ? command.substring(1, end) : command.substring(0, end);
					// Nothing after the program keeps the default arguments.
					if (command.substring(end + 1).trim().length() > 0)
						args = command.substring(end + 1).trim();
				}
				// Other first words are ignored here; a repeated type overrides the earlier line.
				if (type.equals("ps")) {
					NSIOServer.psPrinter = program;
					NSIOServer.psArgs = args;
				} else if (type.equals("pcl6")) {
					NSIOServer.pcl6Printer = program;
					NSIOServer.pcl6Args = args;
				} else if (type.equals("xps")) {
					NSIOServer.xpsPrinter = program;
					NSIOServer.xpsArgs = args;
				}
			}
			NSIOServer.printers = null;
			NSIOServer.hostPrinters.clear();
			for (String line : lines) {
				line = line.trim();
				// The type is found the same way as in the first pass, so converter lines are
				// skipped here.
				String type = line.indexOf(' ') > 0 ? line.substring(0, line.indexOf(' ')).toLowerCase() : "";
				if (line.length() == 0 || type.equals("ps") || type.equals("pcl6") || type.equals("xps"))
					continue;
				int eq = line.indexOf('=');
				// A line without "=" sets the default list; a later such line replaces an earlier
				// one.
				if (eq < 0)
					NSIOServer.printers = NSIOServer.parsePrinters(line);
				else {
					Object[] list = NSIOServer.parsePrinters(line.substring(eq + 1));
					// A null list leaves that host without an entry.
					if (list != null)
						NSIOServer.hostPrinters.put(line.substring(0, eq).trim(), list);
				}
			}
		}
		System.out.println("Printer check done: ps=" + NSIOServer.psPrinter + " pcl6=" + NSIOServer.pcl6Printer + " xps=" + NSIOServer.xpsPrinter);
	}
}
