/*
 * Delivers a contact list alongside an exception for any failure.
 */
package com.lorsato.events.interfaces;

import com.lorsato.events.model.Contact;

import java.util.List;

public interface ContactsCallback {

    public void done(List<Contact> list, Exception error);

}
