/*
 * Wraps an HttpResponse and reads its body either as the raw entity stream or as a JSON array
 * decoded from UTF-8 text. Both IO failures and JSON parse failures surface as ResponseException,
 * with the original exception as its cause.
 */
package com.privaria.project.flashgame4.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The body of an HTTP response, read as a stream or as a JSON array.
 */
public class Response {

	private HttpResponse response;

	public Response(HttpResponse response) {
		this.response = response;
	}

	public InputStream asStream() throws ResponseException {
		try {
			return response.getEntity().getContent();
		} catch (IOException e) {
			throw new ResponseException(e);
		}
	}

	public JSONArray asJSONArray() throws ResponseException {
		try {
			return new JSONArray(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (JSONException e) {
			throw new ResponseException(e);
		}
	}
}
