/*
 * Robolectric tests that lay out files under the system root and external storage, start
 * MainActivity, and check its root and backup labels, button states, toasts and dialogs. Clicks
 * and the polling helper both drain the main looper, so results posted back from background work
 * reach the views before assertions read them.
 */
package com.zalratix.thaanafontinstaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final File font = new File(Environment.getRootDirectory(), "fonts/DroidSansFallback.ttf");
	private final File su = new File(Environment.getRootDirectory(), "xbin/su");
	/**
	 * The backup sits on external storage, outside what start() deletes, so a backup written
	 * earlier in a test survives a later start().
	 */
	private final File backup = new File(Environment.getExternalStorageDirectory(), "DroidSansFallback.ttf.backup");
	private MainActivity activity;

	// lays out the stand-in device, then starts the app and waits for its root check
	private void start(File... files) throws Exception {
		// The font goes before its folder because File.delete() does nothing on a non-empty
		// directory.
		font.delete();
		font.getParentFile().delete();
		su.delete();
		for (File file : files) {
			file.getParentFile().mkdirs();
			// Each file holds its own name as bytes, e.g. "DroidSansFallback.ttf", so later checks
			// can tell which file a copy came from.
			Files.write(file.toPath(), file.getName().getBytes());
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> !text(R.id.textView2).equals("checking..."));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		click(activity.findViewById(id));
	}

	private void click(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void await(BooleanSupplier done) throws Exception {
		// Polls at most 200 times, 50 ms apart (about 10 seconds), and returns quietly on timeout,
		// leaving the next assertion to report the failure.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void assertState(String root, String backup, boolean install, boolean restore) {
		assertEquals(root, text(R.id.textView2));
		assertEquals(backup, text(R.id.textView1));
		assertEquals(install, activity.findViewById(R.id.button1).isEnabled());
		assertEquals(restore, activity.findViewById(R.id.button2).isEnabled());
	}

	@Test
	public void rootedDeviceFindsBackupOnRefresh() throws Exception {
		start(su);
		assertState("Device IS rooted", "No Backup found", true, false);
		Files.write(backup.toPath(), "old".getBytes());
		click(R.id.button3);
		await(() -> text(R.id.textView2).equals("Device IS rooted"));
		assertState("Device IS rooted", "Backup files found", true, true);
	}

	@Test
	public void unrootedDeviceDisablesBothButtons() throws Exception {
		start(backup);
		// Without su, the backup label stays empty and both buttons stay off, even though a backup
		// file exists.
		assertState("Device NOT rooted", "", false, false);
	}

	@Test
	public void aboutButtonOpensAboutScreen() throws Exception {
		start();
		click(R.id.button4);
		// Builds the About screen from the intent recorded when the About button was clicked.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		TextView shown = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_text), shown.getText().toString());
	}

	@Test
	public void installBacksUpOldFontCopiesAssetAndPromptsReboot() throws Exception {
		start(su, font);
		click(R.id.button1);
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Install successful", ShadowToast.getTextOfLatestToast());
		assertEquals(font.getName(), new String(Files.readAllBytes(backup.toPath())));
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets", font.getName()).toPath()), Files.readAllBytes(font.toPath()));
		// The temporary copy in the cache directory must be gone after installing.
		assertFalse(new File(activity.getCacheDir(), "temp.ttf").exists());
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("Reboot cancelled.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installFailsWhenBackupOrCopyFails() throws Exception {
		start(su);
		// The fonts folder exists but holds no font, so there is nothing to back up; the install
		// must fail and leave no font behind.
		font.getParentFile().mkdirs();
		click(R.id.button1);
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Install failed", ShadowToast.getTextOfLatestToast());
		assertFalse(font.exists());
		// Second case: the font is absent again but a backup already exists, and the install must
		// still fail.
		start(su, backup);
		click(R.id.button1);
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Install failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restorePutsBackupBackOrReportsFailure() throws Exception {
		start(su, font, backup);
		click(R.id.button2);
		// Checked straight after the click without polling, since click() already drains the main
		// looper.
		assertEquals("Fonts Restored Successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(backup.getName(), new String(Files.readAllBytes(font.toPath())));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		font.delete();
		font.getParentFile().delete();
		// With the font and its folder removed, the restore has no target directory and must
		// report failure.
		click(R.id.button2);
		assertEquals("Restore Failed!", ShadowToast.getTextOfLatestToast());
	}
}
