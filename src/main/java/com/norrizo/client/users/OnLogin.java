package com.norrizo.client.users;

/**
 * Receives the username and password typed into the sign-in or sign-up form.
 */
public interface OnLogin {
	void callback(String username, String password);
}
