// Stand-in for Google Play services Plus: com.google.android.gms.plus.model.people.Person (a Google+ profile).
package com.google.android.gms.plus.model.people;

/**
 * A plain class filled by its constructor, unlike Play services, where Person and Person.Name are
 * interfaces.
 */
public final class Person {

    public static final class Name {
        private final String givenName;
        private final String familyName;

        public Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }

    private final String id;
    private final String nickname;
    private final Name name;
    private final String birthday;

    public Person(String id, String nickname, Name name, String birthday) {
        this.id = id;
        this.nickname = nickname;
        this.name = name;
        this.birthday = birthday;
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public Name getName() {
        return name;
    }

    public String getBirthday() {
        return birthday;
    }
}
