package com.evvovio.trip.commons.basic;

/**
 * The app's global environment: the language that names the server and the web pages.
 */
public class AppEnvironment {

	private static AppEnvironment _instance;

	private final String _evvovioLanguage;

	public AppEnvironment(String evvovioLanguage) {
		_evvovioLanguage = evvovioLanguage;
	}

	public static void setInstance(AppEnvironment appEnvironment) {
		_instance = appEnvironment;
	}

	public static AppEnvironment instance() {
		return _instance;
	}

	public String getEvvovioLanguage() {
		return _evvovioLanguage;
	}
}
