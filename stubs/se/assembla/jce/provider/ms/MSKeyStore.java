// Stand-in for the Windows certificate store behind keystore type "msks":
// reads the PKCS#12 file of system property msks.keystore (password in
// msks.password) and names each key entry by its certificate's issuer,
// parts in reverse order joined by "; ", then "," and the serial in hex.
package se.assembla.jce.provider.ms;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class MSKeyStore extends KeyStoreSpi {

	private Map<String, Key> keys = new LinkedHashMap<String, Key>();
	private Map<String, Certificate[]> chains = new LinkedHashMap<String, Certificate[]>();

	public void engineLoad(InputStream stream, char[] password)
			throws IOException {
		char[] storePassword = System.getProperty("msks.password", "")
				.toCharArray();

		try (InputStream in = new FileInputStream(
				System.getProperty("msks.keystore"))) {
			KeyStore p12 = KeyStore.getInstance("PKCS12");
			p12.load(in, storePassword);

			for (String entry : Collections.list(p12.aliases())) {
				if (!p12.isKeyEntry(entry)) {
					continue;
				}
				X509Certificate cert = (X509Certificate) p12
						.getCertificate(entry);
				List<String> parts = new ArrayList<String>();
				for (Rdn rdn : new LdapName(cert.getIssuerX500Principal()
						.getName()).getRdns()) {
					parts.add(rdn.toString());
				}
				String alias = String.join("; ", parts) + ","
						+ cert.getSerialNumber().toString(16).toUpperCase();

				keys.put(alias, p12.getKey(entry, storePassword));
				chains.put(alias, p12.getCertificateChain(entry));
			}
		} catch (GeneralSecurityException | NamingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public Enumeration<String> engineAliases() {
		return Collections.enumeration(keys.keySet());
	}

	public Key engineGetKey(String alias, char[] password) {
		return keys.get(alias);
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		return chains.get(alias);
	}

	/**
	 * Gives null even for loaded aliases, whereas a KeyStoreSpi that keeps its contract returns
	 * the entry's certificate. Only the key and chain lookups serve the loaded entries.
	 */
	public Certificate engineGetCertificate(String alias) {
		return null;
	}

	public Date engineGetCreationDate(String alias) {
		return null;
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) {
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) {
	}

	public void engineDeleteEntry(String alias) {
	}

	/**
	 * Answers false, and the size and type checks below answer 0 and false, although engineAliases
	 * lists loaded entries. A KeyStoreSpi that keeps its contract reports them consistently.
	 */
	public boolean engineContainsAlias(String alias) {
		return false;
	}

	public int engineSize() {
		return 0;
	}

	public boolean engineIsKeyEntry(String alias) {
		return false;
	}

	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	public void engineStore(OutputStream stream, char[] password) {
	}
}
