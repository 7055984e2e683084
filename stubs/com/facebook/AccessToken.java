// Stand-in for Facebook's SDK (a sign-in service that can't be had here): the token carries the
// account that the login result named.
package com.facebook;

public class AccessToken {

    final String userId;
    final String name;
    final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }
}
