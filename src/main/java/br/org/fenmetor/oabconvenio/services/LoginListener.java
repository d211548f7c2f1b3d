/*
 * Receives the requested URL and the raw response body, empty on failure.
 */
package br.org.fenmetor.oabconvenio.services;

public interface LoginListener {
    void oauthCallback(String url, String json);
}
