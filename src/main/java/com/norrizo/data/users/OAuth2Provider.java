package com.norrizo.data.users;

/**
 * Account providers. An OAuth2Account stores the provider's name() as its type.
 */
public enum OAuth2Provider {
    Amazon,
    NorriZo;

    /**
     * Matches a stored type string against name(); an unknown or null type gives null.
     */
    public static OAuth2Provider getByType(String type) {
        for (OAuth2Provider provider : values()) {
            if (provider.name().equals(type)) {
                return provider;
            }
        }
        return null;
    }
}
