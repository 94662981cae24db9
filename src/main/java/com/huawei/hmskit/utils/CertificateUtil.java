package com.huawei.hmskit.utils;

import android.content.Context;
import android.util.Base64;

import com.huawei.hmskit.kitsupport.log.HMSLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;

/**
 * Checks of the kit host's signer and certificate chain. Every check fails closed: a missing
 * input or any error gives false (or an empty chain, or no root).
 */
public final class CertificateUtil {
    /**
     * The trust anchor of the kit host's signing chain, an X.509 certificate (DER or PEM) shipped
     * in the app's assets. Without it no chain verifies.
     */
    private static final String ROOT_CERT_ASSET = "hms_root_ca.cer";

    private CertificateUtil() {
    }

    /**
     * The chain is a JSON array of base64 DER certificates, issuer first: the first is issued by
     * the root and the last is the signer. Any bad element gives an empty list.
     */
    public static List<X509Certificate> parseCertChain(String certChain) {
        List<X509Certificate> certs = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(certChain);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < array.length(); i++) {
                byte[] der = Base64.decode(array.getString(i), Base64.DEFAULT);
                certs.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
            }
            return certs;
        } catch (Exception e) {
            HMSLog.e("CertificateUtil", "parseCertChain failed: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Each certificate must be valid now and signed by the one before it, the first by root. Every
     * issuer but root must be a CA.
     */
    public static boolean verifyCertChain(X509Certificate root, List<X509Certificate> chain) {
        if (root == null || chain == null || chain.isEmpty()) {
            return false;
        }
        try {
            X509Certificate issuer = root;
            for (X509Certificate cert : chain) {
                if (issuer != root && !isCaCertificate(issuer)) {
                    return false;
                }
                cert.checkValidity();
                cert.verify(issuer.getPublicKey());
                issuer = cert;
            }
            return true;
        } catch (Exception e) {
            HMSLog.e("CertificateUtil", "verifyCertChain failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Null when the app ships no trust anchor or it cannot be read.
     */
    public static X509Certificate getRootCertificate(Context context) {
        try (InputStream in = context.getAssets().open(ROOT_CERT_ASSET)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            HMSLog.e("CertificateUtil", "no root certificate: " + e.getMessage());
            return null;
        }
    }

    private static boolean isCaCertificate(X509Certificate cert) {
        boolean[] keyUsage = cert.getKeyUsage();
        return cert.getBasicConstraints() >= 0 && (keyUsage == null || (keyUsage.length > 5 && keyUsage[5]));
    }

    public static boolean checkCommonName(X509Certificate cert, String commonName) {
        return commonName != null && commonName.equals(getSubjectAttribute(cert, "CN"));
    }

    public static boolean checkOrganizationalUnit(X509Certificate cert, String unit) {
        return unit != null && unit.equals(getSubjectAttribute(cert, "OU"));
    }

    /**
     * signature is base64 of a SHA256withRSA signature over the UTF-8 bytes of data.
     */
    public static boolean verifySignature(X509Certificate cert, String data, String signature) {
        if (cert == null || data == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(cert.getPublicKey());
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            HMSLog.e("CertificateUtil", "verifySignature failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The value of the first attribute of that type in the subject, or null. Escaped commas in a
     * value are kept.
     */
    private static String getSubjectAttribute(X509Certificate cert, String type) {
        if (cert == null) {
            return null;
        }
        String name = cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
        for (String rdn : name.split("(?<!\\\\),")) {
            int eq = rdn.indexOf('=');
            if (eq > 0 && rdn.substring(0, eq).trim().equalsIgnoreCase(type)) {
                return rdn.substring(eq + 1).replace("\\", "");
            }
        }
        return null;
    }
}
