package com.lorsato.events.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.lorsato.events.util.FormatUtils;

/**
 * An address-book entry: a name and a phone number. Contacts have no userId.
 */
public class Contact extends Person {

    public String phone;

    public Contact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    /**
     * A contact has no userId, so it goes out as its name and formatted phone, as invites send it.
     */
    @Override
    public Object toSimpleJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            obj.put("phone", FormatUtils.formatPhone(phone));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Also compares the phone, so two contacts with the same name stay apart.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof Contact))
            return false;
        Contact other = (Contact) obj;
        return (phone == null) ? other.phone == null : phone.equals(other.phone);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + ((phone == null) ? 0 : phone.hashCode());
    }
}
