/*
 * Holds a server address, login and password. The constructor sets all three through private
 * setters, so the values cannot change after construction, and only getters are exposed.
 */
package ru.eltetix.taxa.server;

public class Credentials {
	private String mAddress;
	private String mLogin;
	private String mPassword;
	
	public Credentials(String address, String login, String password){
		setAddress(address);
		setLogin(login);
		setPassword(password);
	}
	
	private void setAddress(String address){
		mAddress=address;
	}

	public String getAddress() {
		return mAddress;
	}

	
	private void setLogin(String login) {
		mLogin = login;
	}

	
	public String getLogin() {
		return mLogin;
	}

	
	private void setPassword(String password) {
		mPassword = password;
	}

	
	public String getPassword() {
		return mPassword;
	}

}
