package solvotix.tsweb.juergenwagner.channel.device;

import solvotix.tsweb.juergenwagner.printing.pdf.ClientSession;

/**
 * rdpdr disk device (MS-RDPEFS drive): shows a gateway folder as a drive in the session.
 */
public final class FileTransferChannel {
	private ClientSession owner;
	// the folder shown as the drive; every path stays inside it
	private String folderPath;
	// PreferredDosName: "Shared" or "WebFile"
	private String dosName;

	public FileTransferChannel(ClientSession owner, String folderPath, String dosName) {
		this.owner = owner;
		this.folderPath = folderPath;
		this.dosName = dosName;
	}
}
