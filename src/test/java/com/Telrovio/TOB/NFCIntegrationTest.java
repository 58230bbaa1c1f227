/*
 * Tests the NFC bridge activity through Robolectric by building it on a shadowed adapter, feeding
 * it tag-discovered intents and reading back its static state. The two public static helpers are
 * shared, and UnityHostExample uses them too. Since NFCIntegration reports through static methods,
 * what a test reads reflects the activity launched last and any tag still pending.
 */
package com.Telrovio.TOB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NFCIntegrationTest {

	/** Starts the game's activity on a device with or without NFC, turned on or off. */
	public static ActivityController<NFCIntegration> launch(boolean hardware, boolean enabled) {
		// The hardware flag, the NFC system feature and the adapter's enabled state are set before
		// the activity is built, so its setup sees the device as configured. Without hardware, no
		// adapter is fetched or changed.
		ShadowNfcAdapter.setNfcHardwareExists(hardware);
		if (hardware) {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
			shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(enabled);
		}
		return Robolectric.buildActivity(NFCIntegration.class).setup();
	}

	/** The intent that Android's NFC service hands the activity for a discovered tag. */
	public static Intent tagDiscovered(byte[] uid) {
		// The technology list and the extras array are parallel and must have the same length,
		// here one NFC-A entry with an empty bundle. The last argument is the service handle.
		Tag tag = Tag.createMockTag(uid, new int[] { TagTechnology.NFC_A }, new Bundle[] { new Bundle() }, 0);
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	@Test
	public void readerStateFollowsTheDevice() {
		launch(true, true);
		// A reader that is present and on gives 2, one that is present but off gives 1, and no
		// hardware gives 0.
		assertEquals(2, NFCIntegration.GetNFCState());
		launch(true, false);
		assertEquals(1, NFCIntegration.GetNFCState());
		launch(false, false);
		assertEquals(0, NFCIntegration.GetNFCState());
	}

	@Test
	public void scannedTagIsReportedOnceAndALaterTagReplacesIt() {
		ActivityController<NFCIntegration> game = launch(true, true);
		// Reading once clears any tag left pending by an earlier launch, so the next check sees
		// only this test's intents.
		NFCIntegration.hasNewTag();
		game.newIntent(tagDiscovered(new byte[] { 1, 2 }));
		// With scanning not yet switched on, a discovered tag is dropped rather than held for
		// later.
		assertFalse("scanning is off", NFCIntegration.hasNewTag());

		NFCIntegration.SetAndroidNFCScan(true);
		game.newIntent(tagDiscovered(new byte[] { 1, 2 }));
		// This second tag overwrites the first before the game polls, so only the later UID is
		// reported.
		game.newIntent(tagDiscovered(new byte[] { 0x04, (byte) 0xE1, 0x7F }));
		assertTrue(NFCIntegration.hasNewTag());
		// The first true read consumes the flag, so a second poll without a new tag gives false.
		assertFalse(NFCIntegration.hasNewTag());
		// Each byte becomes two uppercase hex digits in order: 04, E1, 7F gives "04E17F".
		assertEquals("04E17F", NFCIntegration.getStrValue());
		assertArrayEquals(new byte[] { 0x04, (byte) 0xE1, 0x7F }, NFCIntegration.getUID());
	}

	/** A tag whose ID is read while the game's script polls, as the Unity thread may at any time. */
	@Implements(Tag.class)
	public static class TagReadWhileTheGamePolls {
		/**
		 * The Tag instance that this shadow stands over, so its stored ID can be reached.
		 */
		@RealObject Tag tag;

		@Implementation
		protected byte[] getId() {
			// Polls in the middle of the bridge reading the ID, to check that the new-tag flag is
			// not lost when the poll interleaves with storing the tag.
			NFCIntegration.hasNewTag();
			// Reads the private field directly, because calling getId here would re-enter this
			// shadow and recurse.
			return ReflectionHelpers.getField(tag, "mId");
		}
	}

	@Test
	@Config(shadows = TagReadWhileTheGamePolls.class)
	public void tagStoredWhileTheGamePollsIsStillReported() {
		ActivityController<NFCIntegration> game = launch(true, true);
		NFCIntegration.SetAndroidNFCScan(true);
		NFCIntegration.hasNewTag();
		game.newIntent(tagDiscovered(new byte[] { 0x04, 0x11 }));
		assertTrue(NFCIntegration.hasNewTag());
		assertEquals("0411", NFCIntegration.getStrValue());
	}

	@Test
	public void foregroundDispatchIsOnOnlyWhileResumed() {
		ActivityController<NFCIntegration> game = launch(true, true);
		ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(game.get()));
		assertSame(game.get(), adapter.getEnabledActivity());
		// Foreground dispatch is registered with a single filter whose action is tag-discovered.
		assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, adapter.getFilters()[0].getAction(0));
		game.pause();
		assertSame(game.get(), adapter.getDisabledActivity());
	}

	@Test
	public void bytesToHexWritesTheHighNibbleFirst() {
		// 0x80 and 0xFF are negative as Java bytes and must still print as "80" and "FF" rather
		// than a sign-extended value. 0x0A keeps its leading zero.
		assertEquals("0A3C80FF", NFCIntegration.bytesToHex(new byte[] { 0x0A, 0x3C, (byte) 0x80, (byte) 0xFF }));
		// An empty array gives an empty string rather than failing.
		assertEquals("", NFCIntegration.bytesToHex(new byte[0]));
	}
}
