package com.cytario.prontoforms;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;

import javax.crypto.SecretKey;

/**
 * The host's part: the device's default key store. On Android KeyStore.getDefaultType() is "BKS"
 * and, unlike the JVM's, it keeps and returns secret-key entries that have no password (Android's
 * KeyStoreSpi allows non-password-protected entries); the app's EncryptionManager relies on that.
 */
public class HostKeyStore extends BcKeyStoreSpi.Std {

    static void install() {
        // The JVM's own trust store (for TLS) keeps its file type.
        if (System.getProperty("javax.net.ssl.trustStoreType") == null) {
            System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        }
        Security.insertProviderAt(new Provider("AndroidHostKeyStore", "1.0", "BKS key store as on a device") {
            {
                put("KeyStore.BKS", HostKeyStore.class.getName());
            }
        }, 1);
        Security.setProperty("keystore.type", "BKS");
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws KeyStoreException {
        if (entry instanceof KeyStore.SecretKeyEntry) {
            char[] password = protection == null ? null : ((KeyStore.PasswordProtection) protection).getPassword();
            engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), password, null);
        } else {
            super.engineSetEntry(alias, entry, protection);
        }
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        if (protection == null && engineIsKeyEntry(alias)) {
            return new KeyStore.SecretKeyEntry((SecretKey) engineGetKey(alias, null));
        }
        return super.engineGetEntry(alias, protection);
    }
}
