// Stand-in for com.urbanairship.AirshipConfigOptions (Airship push SDK, not served): the app keys
// and secrets to take off with. The stand-in talks to no push server, so they are only kept.
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {

    public static final class Builder {

        private String mDevelopmentAppKey;
        private String mDevelopmentAppSecret;
        private String mProductionAppKey;
        private String mProductionAppSecret;
        private boolean mInProduction;

        /** Reads airshipconfig.properties from the assets, if the app has one. */
        public Builder applyDefaultProperties(Context context) {
            Properties properties = new Properties();
            try (InputStream in = context.getAssets().open("airshipconfig.properties")) {
                properties.load(in);
            } catch (IOException e) {
                Log.d("AirshipConfigOptions", "No airshipconfig.properties in the assets");
                return this;
            }
            mDevelopmentAppKey = properties.getProperty("developmentAppKey", mDevelopmentAppKey);
            mDevelopmentAppSecret = properties.getProperty("developmentAppSecret", mDevelopmentAppSecret);
            mProductionAppKey = properties.getProperty("productionAppKey", mProductionAppKey);
            mProductionAppSecret = properties.getProperty("productionAppSecret", mProductionAppSecret);
            mInProduction = Boolean.parseBoolean(properties.getProperty("inProduction", String.valueOf(mInProduction)));
            return this;
        }

        public Builder setDevelopmentAppKey(String key) {
            mDevelopmentAppKey = key;
            return this;
        }

        public Builder setDevelopmentAppSecret(String secret) {
            mDevelopmentAppSecret = secret;
            return this;
        }

        public Builder setProductionAppKey(String key) {
            mProductionAppKey = key;
            return this;
        }

        public Builder setProductionAppSecret(String secret) {
            mProductionAppSecret = secret;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }

    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;

    private AirshipConfigOptions(Builder builder) {
        developmentAppKey = builder.mDevelopmentAppKey;
        developmentAppSecret = builder.mDevelopmentAppSecret;
        productionAppKey = builder.mProductionAppKey;
        productionAppSecret = builder.mProductionAppSecret;
        inProduction = builder.mInProduction;
    }
}
