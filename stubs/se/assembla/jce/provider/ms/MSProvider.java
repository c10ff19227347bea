// Stand-in for the Windows-only provider "assembla": instead of the user's
// Windows certificate store, keystore type "msks" serves the entries of a
// PKCS#12 file named by the system properties msks.keystore and msks.password.
package se.assembla.jce.provider.ms;

import java.security.Provider;

public class MSProvider extends Provider {

	public MSProvider() {
		super("assembla", "1.0", "Stand-in for the Windows certificate store");
		put("KeyStore.msks", MSKeyStore.class.getName());
	}
}
