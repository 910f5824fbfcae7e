/*
 * Supplies the Airship SDK with its configuration at startup and turns off user-visible
 * notifications once the SDK is ready. createAirshipConfigOptions decrypts two embedded Base64
 * strings through decrypt and getCipher and uses the results as both the development and
 * production app key and secret. Each decrypt call builds a new AES/CBC cipher, and any crypto
 * failure is logged and gives null instead of throwing.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.util.Base64;

import com.cytario.prontoforms.utils.LogUtils;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.event.Level;

public class UrbanAirshipAutoPilot extends Autopilot {

    public UrbanAirshipAutoPilot() {

    }

    @Override
    public void onAirshipReady(UAirship airship) {
        // Runs once the SDK reports it is ready, and switches off notifications shown to the user.
        airship.getPushManager().setUserNotificationsEnabled(false);
    }

    @Override
    public AirshipConfigOptions createAirshipConfigOptions(Context ctx) {

        final String DEVELOPMENT_APP_KEY = decrypt("4rvt5Kmq/UK1gZ29F/UTwZ9QAf5ca5/3YeYVN6huvoC=");
        final String DEVELOPMENT_APP_SECRET = decrypt("KFNOJ5abSHJuOalTdTuLUACisjMFUjrsoikAx7YfRQl=");

        // Production reuses the development values, so both modes get the same key and secret.
        final String PRODUCTION_APP_KEY = DEVELOPMENT_APP_KEY;
        final String PRODUCTION_APP_SECRET = DEVELOPMENT_APP_SECRET;

        return new AirshipConfigOptions.Builder()
                .applyDefaultProperties(ctx)
                .setDevelopmentAppKey(DEVELOPMENT_APP_KEY)
                .setDevelopmentAppSecret(DEVELOPMENT_APP_SECRET)
                .setProductionAppKey(PRODUCTION_APP_KEY)
                .setProductionAppSecret(PRODUCTION_APP_SECRET)
                .build();
    }

    /**
     * Base64-decodes the input with flag 0 (Base64.DEFAULT), decrypts it in one doFinal call and
     * builds the String with the platform default charset; it returns null when no cipher could be
     * made or decryption throws a GeneralSecurityException.
     */
    private String decrypt(String in) {
        try {
            Cipher cipher = getCipher();
            if (cipher != null) {
                byte[] unhex = Base64.decode(in, 0);
                byte[] plainText = cipher.doFinal(unhex);
                return new String(plainText);
            }
        } catch (GeneralSecurityException ex) {
            LogUtils.log( ProntoFormsApplication.class, Level.ERROR, "Failed to decrypt string", ex );
        }
        return null;
    }

    /**
     * Each call returns a new cipher set up for decryption with a fixed key and IV decoded from
     * Base64, or null if setup fails.
     */
    private Cipher getCipher() {
        try {
            String IV = "KJXrD606PFVNXuH8d9abcQ==";
            byte[] byteIV = Base64.decode(IV, 0);

            String KEY = "tJyK7XS7bTeN63yAfgB4cw==";
            byte[] byteKey = Base64.decode(KEY, 0);

            // With PKCS5 padding, doFinal removes the padding; a wrong key or damaged data raises
            // an exception, which decrypt catches.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(byteKey, "AES");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(byteIV));

            return cipher;
        } catch (GeneralSecurityException ex) {
            LogUtils.log( ProntoFormsApplication.class, Level.ERROR, "Failed to create cipher", ex );
        }
        return null;
    }

}
