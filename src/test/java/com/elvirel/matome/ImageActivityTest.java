/*
 * Follows an image from an article page to ImageActivity and through its save menu item. Without
 * storage permission nothing is saved. Once permission is granted, the saved copy matches the
 * server's image and a MediaStore record is added. A failure toast shows when the server is down,
 * and the home item finishes the activity.
 */
package com.elvirel.matome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class ImageActivityTest extends FeedTestBase {
	private static final String IMAGE = "http://neko.example/img/cat.png";

	/** Waits for the save thread's toast on the main thread. */
	private static String awaitToast() throws InterruptedException {
		// Polls at most 200 rounds of 25 ms, about 5 seconds, idling the main looper each round so
		// that a toast posted from another thread gets shown.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void savesTheImageOnceStorageIsGranted() throws Exception {
		WebActivity web = openArticle();
		WebView page = (WebView) web.findViewById(R.id.webExternal);
		// Starting to load the image url in the article's WebView is what makes WebActivity start
		// ImageActivity.
		shadowOf(page).getWebViewClient().onPageStarted(page, IMAGE, null);
		Intent intent = shadowOf(web).getNextStartedActivity();
		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		assertEquals(IMAGE, shadowOf((WebView) activity.findViewById(R.id.webviewImage)).getLastLoadedUrl());

		File saved = new File(Environment.getExternalStorageDirectory(), "Matome/cat.png");
		shadowOf(activity).clickMenuItem(2);
		// Without permission, the save item asks for storage access with request code 1 and writes
		// no file.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertFalse(saved.exists());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		// Toasts are cleared before each save, so awaitToast waits for the new one instead of
		// returning an old one.
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(2);
		assertEquals("画像を保存しました", awaitToast());
		// The saved file must match the server's image byte for byte, and the MediaStore insert
		// must carry its path and the png type.
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/feeds/image.png")), Files.readAllBytes(saved.toPath()));
		ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		ContentValues values = insert.getContentValues();
		assertEquals(saved.getPath(), values.getAsString("_data"));
		assertEquals("image/png", values.getAsString("mime_type"));

		feeds.stop();
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(2);
		assertEquals("画像の保存に失敗しました", awaitToast());

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
