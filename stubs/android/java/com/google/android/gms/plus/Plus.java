// Stand-in for Google Play services Plus: com.google.android.gms.plus.Plus. The signed-in account is one fixed
// stand-in account with a matching profile (no birthday shared).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

/**
 * Each client argument is ignored: the profile and account name are fixed values, unlike Play
 * services, which reads both from the client's signed-in account.
 */
public final class Plus {
    public static final Api API = new Api("plus");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    static final String ACCOUNT_NAME = "google.user@example.com";

    private Plus() {
    }

    public static final class People {
        private People() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            return new Person("100000000000000000001", "google.user", new Person.Name("Google", "User"), null);
        }
    }

    public static final class Account {
        private Account() {
        }

        public String getAccountName(GoogleApiClient client) {
            return ACCOUNT_NAME;
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            GoogleApiClient.signedIn = false;
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            GoogleApiClient.signedIn = false;
            client.disconnect();
            return new PendingResult<Status>(new Status(0));
        }
    }
}
