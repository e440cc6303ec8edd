import bwf.easypdf.sign.EasyPdfSigner;

import java.nio.file.Files;
import java.nio.file.Path;

/** Signs a PDF with the first key of a PKCS#12 keystore and writes the signed copy. */
public final class SignPdf {

    public static void main(String[] args) throws Exception {
        // Four arguments sign with default signer details; seven add name, reason and location.
        // Any other count exits with status 2.
        if (args.length != 4 && args.length != 7) {
            System.err.println("usage: SignPdf in.pdf keystore.p12 password out.pdf [name reason location]");
            System.exit(2);
        }
        byte[] pdf = Files.readAllBytes(Path.of(args[0]));
        byte[] keystore = Files.readAllBytes(Path.of(args[1]));
        // The output path is args[3], so the optional details start at index 4.
        byte[] signed = (args.length == 7)
                ? EasyPdfSigner.sign(pdf, keystore, args[2], args[4], args[5], args[6])
                : EasyPdfSigner.sign(pdf, keystore, args[2]);
        Files.write(Path.of(args[3]), signed);
    }
}
