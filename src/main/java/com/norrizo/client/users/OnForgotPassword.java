package com.norrizo.client.users;

/**
 * Receives the email for which a password reset was asked.
 */
public interface OnForgotPassword {
	void callback(String email);
}
