/*
 * Stand-in for the platform's sign-in service (an outside account service that is not rebuilt).
 * Nobody is ever signed in here: isLoggedIn() is false, the name is empty and there is no login
 * address.
 */
package login;

public class Account {
	public boolean isLoggedIn() {
		return false;
	}

	/** The signed-in player's name; "" when nobody is signed in. */
	public String getName() {
		return "";
	}

	/** The address that opens the signed-in player's page; null when nobody is signed in. */
	public String getLoginUrl() {
		return null;
	}
}
