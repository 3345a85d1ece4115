/*
 * Lists the results of a sign-in attempt; onNeedAuth passes an auth id and a mobile number,
 * onDeviceNeedBind a message, onPasswordExpired a token, and every method must be implemented.
 */
package com.zalsatec.model.listener2;

/** The outcomes of a sign-in attempt. */
public interface LoginListener {
    void onLoginSuccess();

    void onEmailUnchecked();

    void onAccountInvalid();

    void onNeedAuth(String authId, String mobile);

    void onLoginFailed();

    void onAgentOutOfDate();

    void onAutoLoginDisallowed();

    void onDeviceNeedBind(String message);

    void onPasswordExpired(String token);
}
