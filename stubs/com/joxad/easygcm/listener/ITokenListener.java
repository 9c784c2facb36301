/* Plain stand-in of the easygcm push service (see EasyFirebase). */
package com.joxad.easygcm.listener;

public interface ITokenListener {

    void onReceived(String token);
}
