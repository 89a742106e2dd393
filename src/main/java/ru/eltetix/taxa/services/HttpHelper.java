/*
 * Turns an Apache HttpClient response into a string by reading its entity through EntityUtils,
 * with cp1251 as the fallback charset; a single static method that keeps no state.
 */
package ru.eltetix.taxa.services;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Reads an HTTP answer of the balance server.
 */
public class HttpHelper {
	/**
	 * Returns the response body as text; the server answers in cp1251 unless its header names
	 * another charset.
	 */
	public static String request(HttpResponse response) throws IOException {
		return EntityUtils.toString(response.getEntity(), "cp1251");
	}
}
