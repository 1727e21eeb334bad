/*
 * Delivers the set of chosen persons, as InterestListener's friends dialog uses it.
 */
package com.lorsato.events.interfaces;

import com.lorsato.events.model.Person;

import java.util.Set;

public interface PersonsCallback {
    public void done(Set<Person> selectedPersons);
}
