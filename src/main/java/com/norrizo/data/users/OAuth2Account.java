/*
 * Holds one linked OAuth2 account: a provider type name plus id, email and name. It is filled
 * either from an Amazon authorization result or by the NorriZo factory method. NorriZoUser finds
 * and replaces accounts by comparing the type string with the provider's enum name.
 */
package com.norrizo.data.users;

import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.User;
import com.google.gson.annotations.Expose;

public class OAuth2Account {
    @Expose
    public String email;
    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    public String type;

    public OAuth2Account() {
    }

    /**
     * If the result or its user is null, all four fields stay null. Otherwise type is set to the
     * Amazon constant's name and the rest is copied from the user.
     */
    public OAuth2Account(AuthorizeResult authorizeResult) {
        if (authorizeResult != null && authorizeResult.getUser() != null) {
            User user = authorizeResult.getUser();
            type = OAuth2Provider.Amazon.name();
            id = user.getUserId();
            email = user.getUserEmail();
            name = user.getUserName();
        }
    }

    /**
     * Builds an account of the NorriZo type from ids the caller already holds; no authorization
     * result is involved.
     */
    public static OAuth2Account createNorriZoAccount(String userId, String userEmail, String userName) {
        OAuth2Account account = new OAuth2Account();
        account.type = OAuth2Provider.NorriZo.name();
        account.id = userId;
        account.email = userEmail;
        account.name = userName;
        return account;
    }
}
