package com.tordefen.mobile.appframework;

/** The signed-in user's credentials, as CobraAppLib keeps them. */
public class UserCredentials {
}
