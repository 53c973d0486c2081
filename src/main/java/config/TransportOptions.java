package config;

// CredSSP settings; the credentials come from the session's options
public final class TransportOptions {
	// authentication options for CredSspClient (0 = defaults)
	public static int authOptions = 0;
}
