/*
 * Lists the outcomes a sign-in through another party's page can report; none has a default body,
 * so an implementer must handle every one.
 */
package com.zalsatec.model.callback;

/** What a sign-in through another party's page reports back. */
public interface LoginCallback {
    void onLoginSuccess();

    void onAuthTypeReceived(String authType);

    void onPathsReceived(String path, String externalPath);

    void onAuthTypeUnsupported(String authType);

    void onHostChanged(String host);

    void onNetworkError();

    void onAccountLocked();

    void onLoginFailed();

    void onLoginCancelled();

    void onSessionExpired();
}
