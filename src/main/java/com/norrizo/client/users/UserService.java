/*
 * Builds an update request by copying the user's accounts, email, name and role into
 * UpdateUserParams, then passes it to CuInterface.updateUser. A null handler is replaced with a
 * no-op, so callers may pass null when they don't need the response.
 */
package com.norrizo.client.users;

import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.users.UpdateUserParams;
import com.norrizo.data.users.NorriZoUser;

public class UserService {

	private static UserService instance = null;

	private UserService() {
	}

	public static UserService instance() {
		// Each call creates a new object and overwrites the static field, so callers do not share
		// one instance.
		return instance = new UserService();
	}

	public void updateUser(NorriZoUser user, CuResponseHandler handler) {
		if (handler == null) {
			handler = (response, error) -> {
				// NOP
			};
		}
		UpdateUserParams updateUserCommand = new UpdateUserParams();
		updateUserCommand.accounts = user.accounts;
		updateUserCommand.email = user.email;
		updateUserCommand.name = user.name;
		updateUserCommand.role = user.role;

		CuInterface.updateUser(updateUserCommand, handler);
	}
}
