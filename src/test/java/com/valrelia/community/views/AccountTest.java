package com.valrelia.community.views;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valrelia.community.Screens;
import com.valrelia.community.foundation.model.Model;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void newUser() throws Exception {
		Screens.newUser();
	}

	@Test
	public void registerLandsOnTheHomeScreen() throws Exception {
		Screens.register(Screens.launch(), "ann@reader.example", "secret", "Ann", "Reader");

		assertEquals("Ann", PlatformServer.platform().reader("ann@reader.example").get("firstname"));
		assertEquals("ann@reader.example", Model.getInstance().readerEnt.email);
	}
}
