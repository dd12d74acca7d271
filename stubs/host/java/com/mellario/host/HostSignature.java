/*
 * Stands in for the package manager's record of the installed app's signing certificate (the host
 * under Robolectric, which gives the app none): installs the certificate of the build's key
 * (target/plugin.keystore, the key the stand-in plugin APKs are signed with) as the app's
 * signature, so SignatureUtil compares plugins against it as on a device.
 */
package com.mellario.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Properties;

public final class HostSignature {

    private HostSignature() {
    }

    /** The build's settings for the host (src/test/resources/moposns-host.properties). */
    public static Properties buildSettings() {
        Properties settings = new Properties();
        try (InputStream in = HostSignature.class.getResourceAsStream("/moposns-host.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("moposns-host.properties", e);
        }
        return settings;
    }

    /** The certificate of the key in the build's keystore. */
    public static Certificate buildCertificate() {
        Properties settings = buildSettings();
        char[] password = settings.getProperty("plugin.storepass").toCharArray();
        try (InputStream in = new FileInputStream(settings.getProperty("plugin.keystore"))) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(in, password);
            return store.getCertificate(settings.getProperty("plugin.alias"));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("build keystore", e);
        }
    }

    /** Installs the build key's certificate as the signature of the app of this context. */
    public static void install(Context context) {
        try {
            Signature signature = new Signature(buildCertificate().getEncoded());
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                    .signatures = new Signature[] {signature};
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("build certificate", e);
        }
    }
}
