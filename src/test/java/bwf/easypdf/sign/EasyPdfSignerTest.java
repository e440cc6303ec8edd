/*
 * Tests the signer end to end: each case builds a one-page PDF in memory, signs it with a PKCS#12
 * keystore read from the classpath, then reloads the result with PDFBox and checks the detached
 * CMS signature with BouncyCastle. The verifiedSignature helper does the checking for both signing
 * tests and returns the signature dictionary, so each test can also assert the recorded fields.
 */
package bwf.easypdf.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bwf.easypdf.EasyPdfException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

/** Signs a blank PDF through EasyPdfSigner and verifies the result with PDFBox and BouncyCastle. */
class EasyPdfSignerTest {

    @Test
    void signsWithRsaKeyIncrementally() throws Exception {
        byte[] pdf = blankPdf();
        byte[] signed = EasyPdfSigner.sign(pdf, resource("rsa.p12"), "secret");

        // The signed output must begin with the untouched original bytes, which shows the
        // signature was appended as an incremental update.
        assertArrayEquals(pdf, Arrays.copyOf(signed, pdf.length));
        // The three-argument overload is expected to record "easypdf" as the signer name.
        assertEquals("easypdf", verifiedSignature(signed).getName());
    }

    @Test
    void signsWithEcKeyAndRecordsSignerDetails() throws Exception {
        byte[] signed = EasyPdfSigner.sign(blankPdf(), resource("ec.p12"), "secret",
                "Jane Doe", "Approved", "Berlin");

        PDSignature signature = verifiedSignature(signed);
        assertEquals("Jane Doe", signature.getName());
        assertEquals("Approved", signature.getReason());
        assertEquals("Berlin", signature.getLocation());
    }

    @Test
    void refusesBadInput() throws Exception {
        byte[] pdf = blankPdf();
        byte[] keystore = resource("rsa.p12");

        // Empty arrays must fail with IllegalArgumentException, not the library's own exception.
        assertThrows(IllegalArgumentException.class, () -> EasyPdfSigner.sign(new byte[0], keystore, "secret"));
        assertThrows(IllegalArgumentException.class, () -> EasyPdfSigner.sign(pdf, new byte[0], "secret"));
        // A wrong keystore password is reported as INPUT, while bytes that are not a PDF are
        // reported as OUTPUT.
        assertEquals(EasyPdfException.Reason.INPUT, assertThrows(EasyPdfException.class,
                () -> EasyPdfSigner.sign(pdf, keystore, "wrong")).getReason());
        assertEquals(EasyPdfException.Reason.OUTPUT, assertThrows(EasyPdfException.class,
                () -> EasyPdfSigner.sign("not a pdf".getBytes(), keystore, "secret")).getReason());
    }

    private static PDSignature verifiedSignature(byte[] signed) throws Exception {
        try (PDDocument doc = Loader.loadPDF(signed)) {
            // The last signature dictionary is the one just added.
            PDSignature signature = doc.getLastSignatureDictionary();
            assertEquals(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED.getName(), signature.getSubFilter());
            // The signature is detached, so the bytes it covers, taken from the ByteRange, must be
            // passed in separately.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)),
                    new ByteArrayInputStream(signature.getContents()));
            // Only the first signer and its first matching certificate are checked; next() throws
            // if either is missing.
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates()
                    .getMatches(signer.getSID()).iterator().next();
            // This checks the signature against the certificate and the digest of the covered
            // bytes.
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            return signature;
        }
    }

    private static byte[] blankPdf() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] resource(String name) throws Exception {
        // The leading slash resolves the name from the classpath root; if the resource is missing,
        // in is null and readAllBytes throws.
        try (InputStream in = EasyPdfSignerTest.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }
}
