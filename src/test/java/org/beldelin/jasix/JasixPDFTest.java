/*
 * Exercises JasixPDF end to end against a throwaway PKCS#12 store. setUp runs the JDK keytool to
 * create a self-signed RSA key, points the msks.keystore and msks.password properties at that
 * file, reads back the certificate's hex serial, and builds a two-page PDF and a small PNG in
 * memory. Each test signs through the file, stream or Base64 entry points and then verifies the
 * output. The stamp test also inspects the signed bytes with PdfReader. Bad input is expected to
 * give null rather than throw, except for an unreadable stamp image.
 */
package org.beldelin.jasix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JasixPDFTest {

	/**
	 * Passed to keytool as the distinguished name and to every sign call as the issuer; keytool's
	 * key pair is self-signed, so this is both subject and issuer.
	 */
	private static final String ISSUER = "CN=Ana Test, O=Beldelin, C=BR";

	private static ResourceBundle messages = ResourceBundle.getBundle("i18n");
	/**
	 * As a class rule the folder exists before setUp and is deleted after the last test, so the
	 * store and in.pdf are shared by all tests.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File dir;
	private static String serial;
	private static byte[] pdf;
	private static byte[] png;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = folder.getRoot();
		File store = new File(dir, "store.p12");
		// A nonzero keytool exit fails setUp at the assertion below, before the properties are
		// set.
		Process keytool = new ProcessBuilder(System.getProperty("java.home")
				+ "/bin/keytool", "-genkeypair", "-alias", "ana", "-keyalg",
				"RSA", "-dname", ISSUER, "-storetype", "PKCS12", "-keystore",
				store.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// The stub MSKeyStore reads these properties when the msks store loads, so they must be
		// set before any test touches the store.
		System.setProperty("msks.keystore", store.getPath());
		System.setProperty("msks.password", "secret");

		KeyStore p12 = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			p12.load(in, "secret".toCharArray());
		}
		// Lower-case hex; the listing test upper-cases it to match the alias.
		serial = ((X509Certificate) p12.getCertificate("ana"))
				.getSerialNumber().toString(16);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("First page"));
		// Two pages let the stamp test check that the signature field lands on the last page, page
		// 2.
		document.newPage();
		document.add(new Paragraph("Last page"));
		document.close();
		pdf = out.toByteArray();
		Files.write(new File(dir, "in.pdf").toPath(), pdf);

		out = new ByteArrayOutputStream();
		// A blank 40x20 image that only has to decode as a PNG.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB),
				"png", out);
		png = out.toByteArray();
	}

	private static JasixPDF jasix() {
		JasixPDF jasix = new JasixPDF();
		jasix.setReason("Approval");
		jasix.setLocation("Porto Alegre");
		jasix.setContact("ana@beldelin.org");
		return jasix;
	}

	/**
	 * Fills the ByteArrayOutputStream that JasixPDF hands out, so the stream methods get input of
	 * their own type.
	 */
	private static ByteArrayOutputStream stream(byte[] bytes) {
		ByteArrayOutputStream stream = new JasixPDF().getByteArrayOutputStream();
		stream.write(bytes, 0, bytes.length);
		return stream;
	}

	/**
	 * Each bundle label must be followed directly by its value, as in the signature_cover text
	 * then true. Passing the report as the assertion message prints the report when a check fails.
	 */
	private static void assertUnmodified(String report) {
		assertNotNull(report);
		assertTrue(report, report.contains(messages.getString("signature_cover") + "true"));
		assertTrue(report, report.contains(messages.getString("document_modified") + "false"));
		assertTrue(report, report.contains("CN=[Ana Test]"));
		// self-signed, so not in the JDK's cacerts
		assertTrue(report, report.contains(messages.getString("certificate_verification_fail")));
	}

	@Test
	public void listsTheCertificatesOfTheStore() {
		// The listing is " ## " then the alias, with the issuer parts reversed and the serial in
		// upper case.
		assertEquals(" ## C=BR; O=Beldelin; CN=Ana Test," + serial.toUpperCase(),
				new JasixPDF().getProvider());
	}

	@Test
	public void signsFileWritesDestinationAndVerifiesUnmodified() throws Exception {
		String dest = new File(dir, "signed.pdf").getPath();
		String signed = jasix().signFile(ISSUER, serial,
				new File(dir, "in.pdf").getPath(), dest);

		assertNotNull(signed);
		// The MIME decoder tolerates line breaks in the returned Base64. The decoded bytes must
		// equal the bytes written to dest.
		assertArrayEquals(Files.readAllBytes(new File(dest).toPath()),
				Base64.getMimeDecoder().decode(signed));
		assertUnmodified(jasix().verifyFile(dest));
	}

	@Test
	public void signsStreamAndBase64AndVerifiesThem() {
		String signed = jasix().signStream(ISSUER, serial, stream(pdf), null);
		assertUnmodified(jasix().verifyStream(
				stream(Base64.getMimeDecoder().decode(signed))));

		signed = jasix().signBase64(ISSUER, serial,
				Base64.getMimeEncoder().encodeToString(pdf), null);
		assertUnmodified(jasix().verifyBase64(signed));
	}

	@Test
	public void stampMakesSignatureVisibleOnLastPageWithImage() throws Exception {
		JasixPDF fromStream = jasix();
		fromStream.setStampStream(100, 100, 300, 200, png);
		JasixPDF fromBase64 = jasix();
		fromBase64.setStampBase64(100, 100, 300, 200,
				Base64.getEncoder().encodeToString(png));

		for (JasixPDF jasix : new JasixPDF[] { fromStream, fromBase64 }) {
			String signed = jasix.signStream(ISSUER, serial, stream(pdf), null);
			assertUnmodified(jasix.verifyBase64(signed));

			PdfReader reader = new PdfReader(Base64.getMimeDecoder().decode(signed));
			AcroFields fields = reader.getAcroFields();
			float[] position = fields.getFieldPositions(
					(String) fields.getSignatureNames().get(0));
			// getFieldPositions gives page, llx, lly, urx, ury: page 2 is the last page of the
			// two-page PDF, and the rectangle is the one passed to the stamp setters.
			assertArrayEquals(new float[] { 2, 100, 100, 300, 200 }, position, 0);
			boolean image = false;
			// Starts at 1 because xref entry 0 is the free-list head. Finding any stream with
			// subtype Image shows that the PNG was embedded.
			for (int i = 1; i < reader.getXrefSize(); i++) {
				PdfObject object = PdfReader.getPdfObject(reader.getPdfObject(i));
				image |= object instanceof PdfStream && PdfName.IMAGE
						.equals(((PdfStream) object).get(PdfName.SUBTYPE));
			}
			assertTrue(image);
		}
	}

	/**
	 * The image is rejected when it is set, before any signing.
	 */
	@Test(expected = Exception.class)
	public void unreadableImageThrows() throws Exception {
		jasix().setStampStream(0, 0, 10, 10, "not an image".getBytes());
	}

	@Test
	public void unreadablePdfOrUnknownCertificateGivesNull() {
		byte[] junk = "not a pdf".getBytes();
		assertNull(jasix().signStream(ISSUER, serial, stream(junk), null));
		assertNull(jasix().signFile(ISSUER, serial, "missing.pdf", null));
		assertNull(jasix().verifyStream(stream(junk)));
		assertNull(jasix().verifyFile("missing.pdf"));
		// The serial 1234abcd is not in the store, so signing finds no key and gives null even
		// though the PDF is valid.
		assertNull(jasix().signStream(ISSUER, "1234abcd", stream(pdf), null));
	}

	@Test
	public void convertAliasReversesIssuerAndUpperCasesSerial() {
		JasixPDF jasix = new JasixPDF();
		assertEquals("C=BR; O=Beldelin; CN=Ana Test,91A26909E9A96E",
				jasix.convertAlias(ISSUER, "91a26909e9a96e"));
		assertEquals("CN=Solo,CDAF6A2EE7A37797",
				jasix.convertAlias("CN=Solo", "cdaf6a2ee7a37797"));
	}
}
