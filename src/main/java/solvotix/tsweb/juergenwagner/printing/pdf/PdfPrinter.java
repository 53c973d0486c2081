package solvotix.tsweb.juergenwagner.printing.pdf;

import solvotix.tsweb.juergenwagner.RdpContext;

/**
 * rdpdr printer device (MS-RDPEPC): spools the session's print jobs and converts them to PDF for
 * the browser.
 */
public final class PdfPrinter {
	private RdpContext context;
	private String printerName;
	// always false at the callers
	private boolean flag;
	// "1", "2", ...: numbers the printer's DOS name
	private String index;
	// "pdf", "ps", "pcl6" or "xps": picks the converter (NSIOServer psPrinter, pcl6Printer, xpsPrinter)
	private String type;
	// sent by the browser (-6)
	private boolean fromBrowser = false;

	public PdfPrinter(RdpContext context, String printerName, boolean flag, String index, String type) {
		this.context = context;
		this.printerName = printerName;
		this.flag = flag;
		this.index = index;
		this.type = type;
	}

	public PdfPrinter(RdpContext context, String printerName, boolean flag, String index, String type, boolean fromBrowser) {
		this(context, printerName, flag, index, type);
		this.fromBrowser = fromBrowser;
	}
}
