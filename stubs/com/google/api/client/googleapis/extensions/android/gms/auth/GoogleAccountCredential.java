// Stand-in for google-api-client-android's GoogleAccountCredential: the HttpRequestInitializer
// given to Drive.Builder. It fetches no token; requests carry "Bearer <account name>".
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

    private Account selectedAccount;

    private GoogleAccountCredential() {
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (selectedAccount != null) {
            // The account name itself goes out as the bearer token, where Google's credential
            // fetches an OAuth2 access token.
            request.getHeaders().setAuthorization("Bearer " + selectedAccount.name);
        }
    }
}
