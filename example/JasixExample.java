// Example of a caller: lists the certificate store, signs a PDF file (with a
// visible stamp when an image is given) and verifies the signed file.
// Arguments: issuer serialNumber input.pdf output.pdf [stamp.png|stamp.jpg]
import java.nio.file.Files;
import java.nio.file.Paths;

import org.beldelin.jasix.JasixPDF;

public class JasixExample {

	public static void main(String[] args) throws Exception {
		JasixPDF jasix = new JasixPDF();
		System.out.println(jasix.getProvider());

		jasix.setReason("Approval");
		jasix.setLocation("Porto Alegre");
		jasix.setContact("signer@example.org");
		if (args.length > 4) {
			jasix.setStampStream(36, 36, 236, 136,
					Files.readAllBytes(Paths.get(args[4])));
		}

		if (jasix.signFile(args[0], args[1], args[2], args[3]) == null) {
			System.out.println("Not signed");
			return;
		}
		System.out.println(jasix.verifyFile(args[3]));
	}
}
