/* Plain stand-in of the easygcm push service (see EasyFirebase). */
package com.joxad.easygcm.listener;

import com.joxad.easygcm.model.Push;

public interface IPushListener {

    void onReceive(Push push);
}
