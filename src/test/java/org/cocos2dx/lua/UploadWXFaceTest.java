/*
 * Runs UploadWXFace.startUpload against local HTTP servers and checks the saved file and
 * AppActivity's log. The servers serve a fixed avatar for openid player and save uploads into a
 * temporary folder. Setup creates the activity first so its handler exists. It also points wx.api,
 * which WXEntryActivity.getUserFaceUrl reads, at the server.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UploadWXFaceTest
{
	private static final byte[] AVATAR = {(byte) 0xFF, (byte) 0xD8, 13, 10, 45, 45, 0, (byte) 0xFF, (byte) 0xD9};
	@Rule
	public TemporaryFolder folders = new TemporaryFolder();
	private File uploads;
	private StandInServer server;

	@Before
	public void startGameAndServers() throws Exception
	{
		Robolectric.buildActivity(AppActivity.class).setup();
		File faces = folders.newFolder();
		uploads = folders.newFolder();
		Files.write(new File(faces, "player.jpg").toPath(), AVATAR);
		// Port 0 lets the system pick a free port, which url() then reports.
		server = new StandInServer(0, faces, uploads);
		System.setProperty("wx.api", server.url());
	}

	@After
	public void stopServers()
	{
		server.stop();
	}

	/** Calls startUpload on a worker thread, as the Lua bridge does, then lets the main looper run. */
	private void upload(String openid, String token, String uploadPath) throws InterruptedException
	{
		Thread worker = new Thread(() -> UploadWXFace.startUpload(openid, token, server.url() + uploadPath, "face7"));
		worker.start();
		// Joining first means every message the worker posted is already queued, so idle() runs
		// them all before the assertions.
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void uploadsTheAvatarAndTellsAppActivity() throws Exception
	{
		upload("player", "token", "/upload");
		assertArrayEquals(AVATAR, Files.readAllBytes(new File(uploads, "face7.jpg").toPath()));
		assertEquals("faceid=face7 code=0", ShadowLog.getLogsForTag("AppActivity").get(0).msg);
	}

	@Test
	public void failuresUploadNothingAndSendNoMessage() throws Exception
	{
		// An empty token gets an errcode reply with no headimgurl, and stranger gets a headimgurl
		// whose file the faces folder lacks, so the server answers it with 404.
		upload("player", "", "/upload");
		upload("stranger", "token", "/upload");
		assertEquals(0, uploads.list().length);
		// The userinfo path answers with JSON rather than "success", and across all three calls
		// AppActivity must log nothing.
		upload("player", "token", "/sns/userinfo");
		assertEquals(0, ShadowLog.getLogsForTag("AppActivity").size());
	}
}
