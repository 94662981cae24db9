/*
 * Checks that a kit host whose certificate chain has no shipped root behind it is not picked as
 * the mobile services package. The test installs a package that offers the aidl service action.
 * Its service metadata carry a self-signed chain and a signature that pass the common-name, unit
 * and signature checks on their own. The package lookup must still give com.huawei.hwid, and the
 * availability check must still return 1. So only the missing trust anchor can be what rejects the
 * host.
 */
package com.huawei.hmskit.kitsupport.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.huawei.hmskit.utils.CertificateUtil;

import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileServicesUtilTest {
    /**
     * Package name of the fake host; it also opens the text that the SIGNER signature covers.
     */
    private static final String PKG = "com.example.kithost";

    // A self-signed signer certificate with the expected CN and OU, made for this test.
    private static final String CHAIN = "[\""
            + "MIIDazCCAlOgAwIBAgIUMj3iWAU0C3CjYcy6J27MNu6JGPYwDQYJKoZIhvcNAQELBQAwRDEpMCcGA1UECwwgSHVhd2"
            + "VpIENCRyBDbG91ZCBTZWN1cml0eSBTaWduZXIxFzAVBgNVBAMMDkh1YXdlaSBDQkcgSE1TMCAXDTI2MTIxNzA2MDQ0"
            + "NFoYDzIxMjYxMTIzMDYwNDQ0WjBEMSkwJwYDVQQLDCBIdWF3ZWkgQ0JHIENsb3VkIFNlY3VyaXR5IFNpZ25lcjEXMB"
            + "UGA1UEAwwOSHVhd2VpIENCRyBITVMwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDJA6865bgfIxySyGqR"
            + "NNL9LAMTwzwLWlvfFoM9MLfHhFParzrT9m20K+hYyXMOOXmYLCZ35ASwB2j6kU5BFwS3rOON/esoa6XYA7zBZhKqn/"
            + "4lYX2qHT7UCP/Xmt6P4MSF/jZrK6X8WNFDcqke96Y4/jpTMnhPNnE3Pj6KMsNAW1M8Dsxg2O8NBPRoAHFRJNafTFZ8"
            + "oP+xO7ItY+6bAZV8e0MfXnPAJLynF4iD9zU8eB8Tzaev4XsKqQZb7a7mRQFUuaL6d/xM4ANJowBmh0Hdgadxdhy9fG"
            + "K8JPL8tiW8Eq3S5w3laMK5+yobfSIEvs/cYT/h/5TVPRw2Ri3d1j9zAgMBAAGjUzBRMB0GA1UdDgQWBBT9GsXUfBSB"
            + "lQO1xpjRESrxdI7rsjAfBgNVHSMEGDAWgBT9GsXUfBSBlQO1xpjRESrxdI7rsjAPBgNVHRMBAf8EBTADAQH/MA0GCS"
            + "qGSIb3DQEBCwUAA4IBAQDDBANQRLciXk3RxYNpnyJdGUSk6nQcpYT4NovC7BOBpyDLbYHaoaPjI6dQ8mUrqluICReE"
            + "gXqEKAEFvi22YPQXzWk4gjLxGiIwI5MkzIFlSAcB6JkgJTRJG8Cq6AS5Cm/rKpm7A9O0oQevCJViWkYbaRGBWGtCbx"
            + "MMhrN4eMpL5So10L13zIU9Pom8KcfvRFDKPv8jtwmbYCimBSbMckK1Ak+/mbX1/Rz+z18C0gWrhReM5Gjcgn5Ddxet"
            + "40N9cZRT9ZC/ryTAh1/08SZpJweOa3iAH8D6BYzYA/FGUVlNhMAVoRK98J88YD9gSLuF9tJ9e5/yZnUPGrQL8+UPks"
            + "L6"
            + "\"]";

    // Its signature over PKG + "&" + the SHA-256 of the package's signing bytes 0102030405.
    private static final String SIGNER = "rX2nZEo8wYLH7+1E373gMy12BOQWOZ1MVInvqM9eB0TnseNNtU2VXwn1QVoBhFe/Wu5Ei5HWtiyA/WZWSL03EhrHKE"
            + "n51DeT1gW8aHQkfx+V4/fQG+hy6+itoDHZlNBXZ0GOJAkplulqnX2hc6mvcEbofMxIF/KXSxEmFwgWr/S4xCuhzTKk"
            + "PdFY8WvjWqIGzq878ea9aFKDcxLNXgENfoW4IEPbV7HTQutUHMwqHJW7usi5fFuEStBJcujfJ1WWrXfiso5U3+/4Vs"
            + "fPm2TtWMlrrbvt2Mih7cKvWHV17/bUpzsYZakrxWdXSjsOTR1dDQHCYgoaPuWn3Yp2Q/BTrQ==";

    @Test
    public void aKitHostThatNoShippedRootVouchesForIsNeverChosen() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the package and a resolvable service so that the host is a real candidate for
        // the lookups below.
        installKitHost(context);

        // The impostor is well formed: only the trust anchor is missing.
        X509Certificate signer = CertificateUtil.parseCertChain(CHAIN).get(0);
        assertTrue(CertificateUtil.checkCommonName(signer, "Huawei CBG HMS"));
        assertTrue(CertificateUtil.checkOrganizationalUnit(signer, "Huawei CBG Cloud Security Signer"));
        // The signed text is PKG, then "&", then the hash string. Its passing shows that the
        // signer check alone would accept this host.
        assertTrue(CertificateUtil.verifySignature(signer,
                PKG + "&74F81FE167D99B4CB41D6D0CCDA82278CAEE9F3E2F25D5E5A3936FF3DCEC60D0", SIGNER));

        // The default name is expected rather than PKG, even though PKG is installed and offers
        // the action.
        assertEquals("com.huawei.hwid", MobileServicesUtil.resolveHmsPackageName(context));
        // No package com.huawei.hwid is installed in this test, and the expected answer is 1.
        assertEquals(1, MobileServicesUtil.isHmsAvailable(context, MobileServicesUtil.MIN_HMSCORE_VERSION_CODE));
    }

    /**
     * Installs PKG with the signing bytes 01 02 03 04 05, plus a service whose metadata hold
     * SIGNER and CHAIN and which the aidl service action finds.
     */
    private static void installKitHost(Context context) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PKG;
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = app;
        // Signature's string constructor reads hex, so these are the five bytes whose SHA-256
        // appears in the signed text.
        info.signatures = new Signature[] {new Signature("0102030405")};
        info.versionCode = 30000000;
        shadowOf(context.getPackageManager()).installPackage(info);

        ServiceInfo service = new ServiceInfo();
        service.packageName = PKG;
        service.name = PKG + ".KitService";
        service.applicationInfo = app;
        service.metaData = new Bundle();
        // The host's claimed signature and chain travel in these two metadata entries.
        service.metaData.putString("hms_app_signer", SIGNER);
        service.metaData.putString("hms_app_cert_chain", CHAIN);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = service;
        // The intent names only the action, so a service query for that action returns this host.
        shadowOf(context.getPackageManager())
                .addResolveInfoForIntent(new Intent("com.huawei.hms.core.aidlservice"), resolve);
    }
}
