/*
 * Immutable settings made by a Builder, where the context is required by the Builder's constructor
 * and loginUrl and mode stay null and 0 if never set.
 */
package core.common.lib.net.config;

import android.content.Context;

public class HttpConfig {

    public final Context context;
    public final String loginUrl;
    public final int mode;

    private HttpConfig(Builder builder) {
        context = builder.context;
        loginUrl = builder.loginUrl;
        mode = builder.mode;
    }

    public static class Builder {

        private final Context context;
        private String loginUrl;
        private int mode;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLoginUrl(String loginUrl) {
            this.loginUrl = loginUrl;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Each build copies the builder's current values into a new instance, so later setter
         * calls don't change configs already built.
         */
        public HttpConfig build() {
            return new HttpConfig(this);
        }
    }
}
