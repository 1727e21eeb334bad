package com.lorsato.events;

import static org.junit.Assert.assertEquals;

import com.lorsato.events.parsers.AddressParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Rules under the create-event form that need no device. */
public class CreateRulesTest {

    private static JSONArray components(String... typeAndName) throws Exception {
        JSONArray parts = new JSONArray();
        for (int i = 0; i < typeAndName.length; i += 2) {
            parts.put(new JSONObject().put("types", new JSONArray().put(typeAndName[i]).put("political"))
                    .put("long_name", typeAndName[i + 1]));
        }
        return parts;
    }

    @Test
    public void geocodedAddressNamesTheStreetOrTheArea() throws Exception {
        AddressParser parser = new AddressParser();
        assertEquals("912 Red River St\nTX, US 78701", parser.parseArray(components("street_number", "912",
                "route", "Red River St", "administrative_area_level_1", "TX", "country", "US", "postal_code", "78701")));
        // Without a street number the neighborhood, else the sublocality, else the county names the place.
        assertEquals("Zilker\nTX, US 78704", parser.parseArray(components("route", "Barton Springs Rd",
                "neighborhood", "Zilker", "sublocality", "South Austin", "administrative_area_level_1", "TX",
                "country", "US", "postal_code", "78704")));
        assertEquals("Travis County\nTX, US ", parser.parseArray(components("administrative_area_level_2",
                "Travis County", "administrative_area_level_1", "TX", "country", "US")));
        // A broken component ends the list; what came before it still counts.
        JSONArray broken = components("neighborhood", "Zilker");
        broken.put(new JSONObject().put("long_name", "no types"));
        assertEquals("Zilker\n,  ", parser.parseArray(broken));
    }
}
