/*
 * Delivers a list of user interests back to the caller.
 */
package com.lorsato.events.interfaces;

import com.lorsato.events.model.UserInterest;

import java.util.List;

public interface CategoriesCallback {
	public void done(List<UserInterest> list);
}
