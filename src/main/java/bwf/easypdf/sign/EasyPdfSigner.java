/*
 * Signs a PDF with the first key entry of a PKCS#12 keystore and returns the original bytes with
 * the signature appended as an incremental update. The public method checks its inputs, pulls the
 * private key and certificate chain from the keystore, then loads the PDF with PDFBox and
 * registers a signature dictionary together with the nested CMS signer. PDFBox calls that signer
 * while saving, and the signer returns a detached CMS blob built with BouncyCastle. Keystore
 * failures surface as INPUT errors; loading, signing and saving failures surface as OUTPUT errors.
 */
package bwf.easypdf.sign;

import bwf.easypdf.EasyPdfException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Detached-CMS {@code adbe.pkcs7.detached} signing via Apache PDFBox and
 * BouncyCastle.
 *
 * <p>The keystore must be PKCS#12 (P12).
 */
public final class EasyPdfSigner {

    private EasyPdfSigner() {}

    public static byte[] sign(byte[] pdf, byte[] pkcs12Keystore, String password) {
        // Uses "easypdf" as the signer name and leaves reason and location unset.
        return sign(pdf, pkcs12Keystore, password, "easypdf", null, null);
    }

    public static byte[] sign(byte[] pdf, byte[] pkcs12Keystore, String password,
                              String name, String reason, String location) {
        if (pdf == null || pdf.length == 0) {
            throw new IllegalArgumentException("pdf must not be null or empty");
        }
        if (pkcs12Keystore == null || pkcs12Keystore.length == 0) {
            throw new IllegalArgumentException("keystore must not be null or empty");
        }
        // A null password becomes an empty char array, and the same array unlocks both the store
        // and the chosen key entry.
        char[] pw = (password == null) ? new char[0] : password.toCharArray();

        PrivateKey key;
        Certificate[] chain;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(pkcs12Keystore), pw);
            String alias = firstKeyAlias(ks);
            // The cast expects the key entry to hold a private key; any other failure here falls
            // into the generic catch below.
            key = (PrivateKey) ks.getKey(alias, pw);
            chain = ks.getCertificateChain(alias);
            if (key == null || chain == null || chain.length == 0) {
                throw new EasyPdfException(
                        "Keystore has no usable private key + certificate chain", EasyPdfException.Reason.INPUT);
            }
        } catch (EasyPdfException e) {
            // Rethrown unchanged so the specific message, including the one from firstKeyAlias, is
            // not replaced by the generic wrap.
            throw e;
        } catch (Exception e) {
            throw new EasyPdfException("Could not load signing keystore", EasyPdfException.Reason.INPUT, e);
        }

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            if (name != null) signature.setName(name);
            if (reason != null) signature.setReason(reason);
            if (location != null) signature.setLocation(location);
            signature.setSignDate(Calendar.getInstance());

            // Only registers the signer; the CMS signature is computed later, during
            // saveIncremental.
            doc.addSignature(signature, new CmsSignature(key, chain));

            // Pre-sized to the original length plus 8 KiB because the incremental save writes the
            // unchanged original followed by the appended revision.
            ByteArrayOutputStream out = new ByteArrayOutputStream(pdf.length + 8 * 1024);
            // PDFBox invokes CmsSignature.sign here with the bytes to be signed, so signing errors
            // also reach the IOException catch below and are reported as OUTPUT.
            doc.saveIncremental(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new EasyPdfException("Could not sign PDF", EasyPdfException.Reason.OUTPUT, e);
        }
    }

    /**
     * Walks aliases in the keystore's enumeration order and returns the first key entry;
     * certificate-only entries are skipped.
     */
    private static String firstKeyAlias(KeyStore ks) throws Exception {
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String a = aliases.nextElement();
            if (ks.isKeyEntry(a)) return a;
        }
        throw new EasyPdfException("Keystore contains no key entry", EasyPdfException.Reason.INPUT);
    }

    /** CMS detached signer — wraps cert chain + private key as a PDFBox SignatureInterface. */
    private static final class CmsSignature implements SignatureInterface {
        private final PrivateKey key;
        private final Certificate[] chain;

        CmsSignature(PrivateKey key,
                     Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }

        /**
         * Receives the document bytes that PDFBox feeds it for signing and returns the encoded CMS
         * structure that PDFBox writes into the signature.
         */
        @Override public byte[] sign(InputStream content) throws IOException {
            try {
                byte[] data = content.readAllBytes();
                // The first chain element is taken as the signer certificate; the whole chain is
                // embedded below.
                X509Certificate cert = (X509Certificate) chain[0];
                // Pick the right signature algorithm name based on the key.
                String sigAlg = key.getAlgorithm().startsWith("EC")
                        ? "SHA256withECDSA" : "SHA256withRSA";
                // Any key algorithm not starting with "EC" uses RSA; for example, "EC" gives
                // SHA256withECDSA and "RSA" gives SHA256withRSA.
                ContentSigner signer = new JcaContentSignerBuilder(sigAlg).build(key);

                CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
                gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
                CMSTypedData msg = new CMSProcessableByteArray(data);
                // Passing false leaves the content out of the CMS structure, which the detached
                // subfilter requires.
                CMSSignedData signed = gen.generate(msg, false);
                return signed.getEncoded();
            } catch (Exception e) {
                // Wrapped as IOException so the PDFBox save propagates it to the outer catch.
                throw new IOException("CMS signing failed", e);
            }
        }
    }
}
