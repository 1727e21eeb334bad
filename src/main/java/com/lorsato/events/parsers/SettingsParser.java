/*
 * Reads the remote app settings into a Settings object. Plain values come through the lenient base
 * getters, with the fallback defaults given here. parseTests then resolves split-test choices and
 * parseFacebookPermissions splits a comma list.
 */
package com.lorsato.events.parsers;

import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Settings;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsParser extends Parser<Settings> {

	@Override
	public Settings parse(JSONObject response) throws JSONException {
		Settings settings = new Settings();
		settings.appStoreUrl = getString(response, "app_store_url", null);
		settings.ftueGetFriends = getBoolean(response, "ftue_get_friends");
		settings.inviteButtonText = getString(response, "invite_button_text", "Done");
		settings.inviteButtonOld = getString(response, "invite_button_old", "Send");
		settings.inviteButtonYoung = getString(response, "invite_button_young", "Okay");
		settings.instagramAvailable = getBoolean(response, "instagram_available");

		settings.inviteButtonAgeSplit = getInt(response, "invite_button_age_split", 25);
		settings.inviteContactInitialLoadLimit = getInt(response, "invite_contact_inital_load_limit", 150);
		settings.inviteDefaultMessage = getString(response, "invite_default_message", null);
		settings.invitePreselectAll = getBoolean(response, "invite_preselect_all");
		settings.inviteSubtitleText = getString(response, "invite_subtitle_text", null);
		settings.mixpanelToken = getString(response, "mixpanel_token", null);
		settings.twitterShare = getString(response, "twitter_share", null);
		// Must run after inviteDefaultMessage is set, because that value is the fallback for the
		// SMS message.
		settings.smsInviteMessage = getString(response, "sms_invite_link", settings.inviteDefaultMessage);
		settings.smsShowConfirmation = getBoolean(response, "sms_show_confirmation");
		settings.smsConfirmationText = getString(response, "sms_confirmation_text");

		parseTests(settings, response);
		parseFacebookPermissions(settings, response);

		return settings;
	}

	private void parseTests(Settings settings, JSONObject response) {
		
		// When split_tests is absent, the map is left untouched.
		if (response.has("split_tests")) {
			try {
				JSONObject tests = response.getJSONObject("split_tests");
				// Only keys already in settings.ABTests are looked up. A test the response names
				// but the map lacks is ignored, and a map key missing from split_tests falls back
				// to its first choice.
				for (ABTest key : settings.ABTests.keySet()) {
					if (tests.has(key.toString())) {
						String value = tests.getString(key.toString());
						settings.ABTests.put(key, value);
					} else {
						//not present in response... set the first choice as selected
						settings.ABTests.put(key, key.choices[0]);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private void parseFacebookPermissions(Settings settings, JSONObject response) {
		if (response.has("facebook_read_permissions")) {
			try {
				String permissions = response.getString("facebook_read_permissions");
				// Each piece is trimmed, so "email, user_friends" becomes [email, user_friends];
				// the list is only replaced when the key exists.
				String[] permissionsArray = permissions.split(",");
				if (permissionsArray.length > 0 ) {
					settings.facebookReadPermissions = new ArrayList<String>();
					for (int i = 0; i < permissionsArray.length; i++) {
						settings.facebookReadPermissions.add(permissionsArray[i].trim());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

}
