/*
 * Serializable holder for a list of phone numbers, referenced from Contract; the list stays null
 * until it is assigned.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Assistance implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<PhoneNumber> phoneNumber;
}
