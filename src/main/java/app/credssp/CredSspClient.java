package app.credssp;

import java.net.Socket;

// CredSSP (MS-CSSP) client with NTLM: TLS handshake on the raw socket, then the TSRequest exchange
public final class CredSspClient {
	// returns {Socket ssl, DataInputStream, DataOutputStream, BufferedInputStream, BufferedOutputStream}
	public static Object[] connect(Socket socket, String user, String password, String domain, String computerName,
			int authOptions) throws Exception {
		throw new UnsupportedOperationException("not done yet: CredSSP / NLA (issue 18)");
	}
}
