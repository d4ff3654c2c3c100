/*
 * Checks how TTServiceCreator.getProfileType picks a type from the profile's CAL service: SIMPLE
 * by default, then by accessType, with an ssoHost taking precedence over CMAUTH. Ordinals are
 * asserted, so reordering the enum breaks this test.
 */
package com.pelnobex.campusm.util;

import static org.junit.Assert.assertEquals;

import com.pelnobex.campusm.cmApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TTServiceCreatorTest {

	@Test
	public void profileTypeComesFromTheCalServiceInTheOrderCallersSwitchOn() throws Exception {
		cmApp app = (cmApp) RuntimeEnvironment.getApplication();
		// cal is changed in place on the app's profile, so each put builds on the previous ones.
		// The last check has both CMAUTH and ssoHost set.
		JSONObject cal = app.profile.getJSONObject("services").getJSONObject("CAL");
		assertEquals(TTService.ProfileType.SIMPLE, TTServiceCreator.getProfileType(app));
		cal.put("accessType", "OAUTH");
		assertEquals(2, TTServiceCreator.getProfileType(app).ordinal());
		cal.put("accessType", "CMAUTH");
		assertEquals(1, TTServiceCreator.getProfileType(app).ordinal());
		cal.put("ssoHost", "sso.campus");
		assertEquals(0, TTServiceCreator.getProfileType(app).ordinal());
	}
}
