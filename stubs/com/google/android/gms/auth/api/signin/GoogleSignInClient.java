// Stand-in for play-services-auth's GoogleSignInClient: the sign-in Intent is the framework's
// account chooser, whose result carries AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                null, null, null, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.clearSignedInAccount(context);
        return Tasks.forResult(null);
    }

    /**
     * Only forgets the saved account, like signOut; Google's revokeAccess also withdraws the
     * access already granted.
     */
    public Task<Void> revokeAccess() {
        GoogleSignIn.clearSignedInAccount(context);
        return Tasks.forResult(null);
    }
}
