/*
 * Stand-in for the app-rating library's OnClickButtonListener (com.tordefen.googleapprate is not
 * served by any registry): told which button of the rate dialog was pressed.
 */
package com.tordefen.googleapprate;

public interface OnClickButtonListener {

    void onClickButton(int which);
}
