/*
 * Signs PDFs with a certificate held in the provider's "msks" keystore, and reports on the
 * signatures already in a PDF. Callers first set the reason, location, contact and an optional
 * stamp image through setters that fill instance fields. One of the three sign entry points then
 * parses its input into a PdfReader and passes it to sign, which embeds a PKCS#7 signature over a
 * SHA1 digest it computes itself. The verify entry points parse their input the same way and build
 * a localized text report. Most failures are printed and returned as null; only the stamp setters
 * throw.
 */
package org.beldelin.jasix;

import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfLiteral;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSigGenericPKCS;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import se.assembla.jce.provider.ms.MSProvider;

public class JasixPDF {

	/**
	 * Supplies the labels used in the verify report, looked up by key from the "i18n" bundle for
	 * the default locale.
	 */
	private ResourceBundle messages = ResourceBundle.getBundle("i18n",
			Locale.getDefault());
	/**
	 * sign calls toString on each value, so the constructor seeds every key with an empty string;
	 * a setter given null makes sign fail and return null.
	 */
	private HashMap properties;
	/**
	 * Stays a zero-size rectangle unless a stamp setter runs, and sign uses it for the visible
	 * signature either way.
	 */
	private Rectangle rect;
	private Image img;

	public JasixPDF() {

		properties = new HashMap();

		properties.put("reason", "");
		properties.put("location", "");
		properties.put("contact", "");

		rect = new Rectangle(0, 0, 0, 0);
		img = null;
	}

	private String encodeBase64(byte[] stream) {
		return Base64.getMimeEncoder().encodeToString(stream);
	}

	public void setReason(String reason) {
		properties.put("reason", reason);
	}

	public void setLocation(String location) {
		properties.put("location", location);
	}

	public void setContact(String contact) {
		properties.put("contact", contact);
	}

	/**
	 * The rectangle is assigned before the image is parsed, so a bad image still replaces rect;
	 * the failure is rethrown as a plain Exception carrying only the message.
	 */
	public void setStampStream(float llx, float lly, float urx, float ury,
			byte[] image) throws Exception {
		try {
			this.rect = new Rectangle(llx, lly, urx, ury);
			this.img = Image.getInstance(image);

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	public void setStampBase64(float llx, float lly, float urx, float ury,
			String base64Image) throws Exception {
		try {
			this.rect = new Rectangle(llx, lly, urx, ury);
			this.img = Image.getInstance(decodeBase64(base64Image));

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Joins every alias with a " ## " prefix, so aliases A and B give " ## A ## B"; on error it
	 * prints the message and returns whatever was gathered so far.
	 */
	public String getProvider() {
		KeyStore ks;
		String aliases = "";

		try {
			// Inserting at position 2 does nothing if the provider is already installed, so
			// repeated calls are harmless.
			Security.insertProviderAt(new MSProvider(), 2);
			ks = KeyStore.getInstance("msks", "assembla");
			ks.load(null, null);

			for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
				aliases += " ## " + e.nextElement();
			}

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return aliases;
	}

	public ByteArrayOutputStream getByteArrayOutputStream() {
		return new ByteArrayOutputStream();
	}

	private String sign(String alias, PdfReader reader, String pdfDest) {
		KeyStore ks = this.getKeyStore();

		ByteArrayOutputStream signedStream;
		PdfStamper stp;

		try {
			// The key is read with a null password.
			PrivateKey key = (PrivateKey) ks.getKey(alias, null);
			Certificate[] chain = ks.getCertificateChain(alias);

			signedStream = new ByteArrayOutputStream();

			// '\0' keeps the PDF version, the null temp file keeps all work in memory, and true
			// appends a revision so earlier signatures remain valid.
			stp = PdfStamper.createSignature(reader, signedStream, '\0', null,
					true);

			PdfSignatureAppearance sap = stp.getSignatureAppearance();

			sap.setReason(properties.get("reason").toString());
			sap.setLocation(properties.get("location").toString());
			sap.setContact(properties.get("contact").toString());
			sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);

			// The signature is always placed on the last page.
			sap.setVisibleSignature(this.rect, reader.getNumberOfPages(), null);

			if (this.img != null) {
				sap.setAcro6Layers(true);
				PdfTemplate n1 = sap.getLayer(1);
				PdfTemplate n2 = sap.getLayer(2);

				// The image is scaled to the width of layer 2 and drawn at its origin.
				img.scaleAbsoluteWidth(n2.getWidth());
				img.setAbsolutePosition(0, 0);
				n2.addImage(img);
			}

			// Reserve space for the signature, then compute the digest
			// externally and embed the resulting PKCS#7 blob
			sap.setExternalDigest(null, new byte[20], null);

			// preClose writes everything except the Contents placeholder, whose size was reserved
			// by the external-digest call above; getRangeStream then yields exactly the bytes that
			// must be hashed.
			sap.preClose();

			// SHA1 gives the 20-byte digest that matches the size reserved above.
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");

			byte[] buf = new byte[8192];
			int read;
			InputStream inp = sap.getRangeStream();
			while ((read = inp.read(buf)) > 0) {
				messageDigest.update(buf, 0, read);
			}
			byte[] hash = messageDigest.digest();

			PdfSigGenericPKCS sg = sap.getSigStandard();

			PdfLiteral slit = (PdfLiteral) sg.get(PdfName.CONTENTS);
			// posLength counts the two angle brackets and two hex characters per byte, so a
			// posLength of 8194 gives a 4096-byte buffer.
			byte[] outc = new byte[(slit.getPosLength() - 2) / 2];

			PdfPKCS7 sig = sg.getSigner();

			sig.setExternalDigest(null, hash, null);

			PdfDictionary dic = new PdfDictionary();

			byte[] ssig = sig.getEncodedPKCS7();

			// If the encoded PKCS#7 is larger than the buffer, arraycopy throws, and sign returns
			// null; a smaller one leaves trailing zero bytes as padding.
			System.arraycopy(ssig, 0, outc, 0, ssig.length);

			dic.put(PdfName.CONTENTS,
					new PdfString(outc).setHexWriting(true));
			// Close
			sap.close(dic);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}

		// The file copy is optional; without pdfDest the signed PDF is only returned as Base64.
		if (pdfDest != null) {
			try (FileOutputStream fos = new FileOutputStream(pdfDest)) {
				fos.write(signedStream.toByteArray());

			} catch (FileNotFoundException e) {
				System.out.println(e.getMessage());
				return null;
			} catch (IOException e) {
				System.out.println(e.getMessage());
				return null;
			}

		}

		// The MIME encoder breaks lines every 76 characters.
		return encodeBase64(signedStream.toByteArray());
	}

	/**
	 * The alias has to match the keystore's naming, which convertAlias builds from the issuer and
	 * serial.
	 */
	public String signStream(String issuerName, String serialNumber,
			ByteArrayOutputStream pdf, String pdfDest) {

		String alias = convertAlias(issuerName, serialNumber);

		PdfReader reader;

		try {
			reader = new PdfReader(pdf.toByteArray());
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return null;
		}

		return sign(alias, reader, pdfDest);
	}

	public String signBase64(String issuerName, String serialNumber,
			String base64Pdf, String pdfDest) {

		String alias = convertAlias(issuerName, serialNumber);

		PdfReader reader;

		try {
			reader = new PdfReader(decodeBase64(base64Pdf));
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return null;

		}

		return sign(alias, reader, pdfDest);
	}

	public String signFile(String issuerName, String serialNumber, String pdf,
			String pdfDest) {

		String alias = convertAlias(issuerName, serialNumber);

		PdfReader reader;

		try {
			reader = new PdfReader(pdf);
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return null;

		}

		return sign(alias, reader, pdfDest);
	}

	/**
	 * Returns null if the provider or load fails, and sign's later call on it is caught and turned
	 * into a null result.
	 */
	private KeyStore getKeyStore() {
		KeyStore ks = null;

		try {
			Security.insertProviderAt(new MSProvider(), 2);
			ks = KeyStore.getInstance("msks", "assembla");
			ks.load(null, null);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return ks;
	}

	private String verify(PdfReader reader) throws SignatureException {

		KeyStore cacerts = PdfPKCS7.loadCacertsKeyStore();

		String crlf = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		AcroFields af = reader.getAcroFields();
		ArrayList names = af.getSignatureNames();
		// A PDF with no signatures gives an empty report.
		for (int k = 0; k < names.size(); ++k) {
			String name = (String) names.get(k);
			sb.append(messages.getString("signature_name") + name);
			sb.append(crlf);
			sb.append(messages.getString("signature_cover")
					+ af.signatureCoversWholeDocument(name));
			sb.append(crlf);
			sb.append(messages.getString("signature_revision")
					+ af.getRevision(name) + " - " + af.getTotalRevisions());
			sb.append(crlf);

			System.out.println(messages.getString("signature_name") + name);
			System.out.println(messages.getString("signature_cover")
					+ af.signatureCoversWholeDocument(name));
			System.out.println(messages.getString("signature_revision")
					+ af.getRevision(name) + " - " + af.getTotalRevisions());

			// Each signature is checked in turn; any exception not handled inside this loop aborts
			// the whole report.
			PdfPKCS7 pk = af.verifySignature(name);
			Calendar cal = pk.getSignDate();

			Certificate[] pkc = pk.getCertificates();
			sb.append(messages.getString("signature_subject")
					+ PdfPKCS7.getSubjectFields(pk.getSigningCertificate()));
			sb.append(crlf);
			// The label is followed by the negation of verify, so true means the signed bytes no
			// longer match.
			sb.append(messages.getString("document_modified") + !pk.verify());
			sb.append(crlf);

			System.out.println(messages.getString("signature_subject")
					+ PdfPKCS7.getSubjectFields(pk.getSigningCertificate()));
			System.out
					.println(messages.getString("document_modified") + !pk.verify());

			Object[] fails = PdfPKCS7.verifyCertificates(pkc, cacerts, null, cal);
			// A null result means the chain validated against the cacerts store at the signing
			// date; otherwise the second element holds the failure message.
			if (fails == null) {
				sb.append(messages.getString("certificate_verification_ok"));
				System.out.println(messages
						.getString("certificate_verification_ok"));
			} else {
				sb.append(messages.getString("certificate_verification_fail")
						+ fails[1]);
				System.out
						.println(messages.getString("certificate_verification_fail")
								+ fails[1]);
			}
			sb.append(crlf);
			sb.append(crlf);
		}

		return sb.toString();

	}

	/**
	 * This entry point and the other two verify methods differ only in how they build the reader.
	 */
	public String verifyStream(ByteArrayOutputStream stream) {
		PdfReader reader = null;
		try {
			reader = new PdfReader(stream.toByteArray());
			return verify(reader);
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return null;
		} catch (SignatureException e) {
			System.out.println(e.getMessage());
			return null;
		}
	}

	public String verifyBase64(String stream) {
		PdfReader reader = null;
		try {
			reader = new PdfReader(this.decodeBase64(stream));
			return verify(reader);
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return null;
		} catch (SignatureException e) {
			System.out.println(e.getMessage());
			return null;
		}
	}

	public String verifyFile(String path) {
		PdfReader reader = null;
		try {
			reader = new PdfReader(path);
			return verify(reader);
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return null;
		} catch (SignatureException e) {
			System.out.println(e.getMessage());
			return null;
		}
	}

	// Builds the keystore alias: issuer DN parts in reverse order, followed
	// by the upper-cased serial number
	protected String convertAlias(String issuerName, String serialNumber) {

		String[] items = issuerName.split(",");
		String alias = "";
		String delimiter = "";
		int len = items.length - 1;

		// For "CN=A,O=B,C=X" and serial "ab12", the loop gives "C=X", then "C=X;O=B", then
		// "C=X;O=B; CN=A", and the end result is "C=X;O=B; CN=A,AB12". With a single part, the
		// last-index check wins and no delimiter is added. Spaces after the original commas are
		// kept.
		for (int i = len; i >= 0; i--) {
			delimiter = ";";

			if (i == 0) {
				delimiter = "; ";
			}

			if (i == len) {
				delimiter = "";
			}

			alias += delimiter + items[i];
		}

		alias += "," + serialNumber.toUpperCase();
		return alias.trim();
	}

	private byte[] decodeBase64(String stream) throws IOException {

		try {
			// The MIME decoder skips line breaks. A malformed string becomes an IOException, so
			// callers' existing IOException handlers return null.
			return Base64.getMimeDecoder().decode(stream);

		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

	}
}
