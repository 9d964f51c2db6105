/*
 * Robolectric tests of the update flow: the personal screen's version check against a Backend
 * whose reported version each test can set, the UpdateDialogActivity prompt opened from a JSON
 * push, and the UpdateService download, whose progress is faked through Robolectric's
 * DownloadManager shadow. Robolectric records started services but does not run them, so each test
 * takes the intent from getNextStartedService and builds the service itself. It then reads the
 * download id the service saved in ShareMsgSharedPrefs to reach the enqueued request. Outcomes are
 * set on that request's shadow and announced with an ACTION_DOWNLOAD_COMPLETE broadcast, after
 * which the next started activity shows whether an install was asked for.
 */
package com.alrelia.todaychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.alrelia.todaychina.action.UpdateService;
import com.alrelia.todaychina.activity.PersonalActivity;
import com.alrelia.todaychina.activity.UpdateDialogActivity;
import com.alrelia.todaychina.db.ShareMsgSharedPrefs;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** The version check of the personal screen, the update prompt and its download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The update log carried by both the push JSON and the backend; dialogs are expected to show
	 * it unchanged as their message.
	 */
	private static final String LOG = "1. 新增空气质量五日对比\n2. 修复订阅列表刷新问题";
	/**
	 * Shared between tests: tests that never call setVersion expect it to report setVersion(2,
	 * "1.1", LOG), which tearDown restores.
	 */
	private Backend backend;
	private Application app;
	private DownloadManager manager;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
		app = RuntimeEnvironment.getApplication();
		// The application's DownloadManager; requests the service enqueues are looked up on its
		// shadow by id.
		manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The shadow numbers downloads from 0, which the app reads as "none": real ids start at 1.
		manager.enqueue(new DownloadManager.Request(Uri.parse("http://api.geoview.example/other")));
	}

	@After
	public void tearDown() {
		// Undoes any setVersion a test made, so the next test sees the newer version again.
		backend.setVersion(2, "1.1", LOG);
	}

	@Test
	public void personalScreenShowsNewerVersionWhoseEntryOpensTheUpdateDialog() {
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		TextView shown = personal.findViewById(R.id.new_update_num);
		// The label is only read once the version check has filled it in with the newer version.
		TestSupport.waitFor("version check", () -> shown.getText().toString().startsWith("new Beta"));
		assertEquals("new Beta1.1", shown.getText().toString());
		assertEquals(0xFFFFD817, shown.getCurrentTextColor());
		// The entry opens a dialog rather than starting a download; its message must be the
		// backend's log.
		personal.findViewById(R.id.version_update).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(LOG, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void noUpdateIsShownAndASecondTapWithinAMinuteReusesIt() {
		// The backend first reports the same version with an empty log, so the check ends with the
		// no-update text.
		backend.setVersion(1, "1.0", "");
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		TextView shown = personal.findViewById(R.id.new_update_num);
		TestSupport.waitFor("version check", () -> "没有更新".equals(shown.getText().toString()));
		// The backend now has a newer version, yet the click below still gives the no-update toast
		// and no dialog, which shows the entry reuses the earlier result instead of asking again.
		backend.setVersion(2, "1.1", LOG);
		personal.findViewById(R.id.version_update).performClick();
		TestSupport.waitFor("idle", () -> true);
		assertEquals("没有更新", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("没有更新", shown.getText().toString());
	}

	@Test
	public void acceptingDownloadsTheUpdateAndInstallsItWhenComplete() throws Exception {
		// open builds the prompt from the push JSON; accepting it must finish the prompt and start
		// UpdateService.
		UpdateDialogActivity prompt = open(push());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(LOG, shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(prompt.isFinishing());
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1; later tests raise the start id for
		// each new command.
		UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
		// The id the service stored; thanks to the download enqueued in setUp it is not 0, so it
		// names the app's own request.
		long id = new ShareMsgSharedPrefs(app).getUpdateId();
		DownloadManager.Request request = shadowDm().getRequest(id);
		assertEquals(Uri.parse("http://api.geoview.example/download/todaychina-1.1.apk"), shadowOf(request).getUri());

		// Marking the request successful and broadcasting completion with its id imitates the
		// system finishing the download.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		TestSupport.waitFor("broadcast", () -> true);
		Intent install = shadowOf(app).getNextStartedActivity();
		// The install intent points at the URI DownloadManager gives for that id, and the service
		// must have stopped itself afterwards.
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals(manager.getUriForDownloadedFile(id), install.getData());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void finishedDownloadIsInstalledAgainOrReplacedByANewerVersionAndAFailedOneInstallsNothing() throws Exception {
		open(push());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		ServiceController<UpdateService> first = Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		long id = new ShareMsgSharedPrefs(app).getUpdateId();
		DownloadManager.Request request = shadowDm().getRequest(id);
		// The shadow writes no file, so the test creates one at the request's destination; the
		// later steps check that this file is reused or deleted.
		File apk = new File(shadowOf(request).getDestination().getPath());
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile());
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// This broadcast carries no download id, yet an install activity is still expected to
		// start.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		TestSupport.waitFor("broadcast", () -> true);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		// The first service is destroyed before the next command, so each phase runs a fresh
		// service.
		first.destroy();

		// the installer was left: the same version's file is installed again, with no new download
		open(push());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Counted before the new command so the test can prove that reinstalling the finished file
		// enqueues no download.
		int downloads = shadowDm().getRequestCount();
		Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2).destroy();
		assertEquals(manager.getUriForDownloadedFile(id), shadowOf(app).getNextStartedActivity().getData());
		assertEquals(downloads, shadowDm().getRequestCount());

		// a newer version deletes that file and downloads anew; when that download fails nothing is installed
		open(push().put("version", "1.2").put("download_url", "http://api.geoview.example/download/todaychina-1.2.apk"));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		UpdateService service = Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 3).get();
		// The newer version removes the file left by the 1.1 download.
		assertTrue(!apk.exists());
		long next = new ShareMsgSharedPrefs(app).getUpdateId();
		assertEquals(Uri.parse("http://api.geoview.example/download/todaychina-1.2.apk"), shadowOf(shadowDm().getRequest(next)).getUri());
		// A failed download must start no activity, and the service still stops itself.
		shadowOf(shadowDm().getRequest(next)).setStatus(DownloadManager.STATUS_FAILED);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		TestSupport.waitFor("broadcast", () -> true);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void runningDownloadStartsNothingFailedOneIsRemovedAndStartedAgain() throws Exception {
		open(push());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		long id = new ShareMsgSharedPrefs(app).getUpdateId();
		DownloadManager.Request request = shadowDm().getRequest(id);
		// While the first download runs, accepting another prompt only finishes it and starts no
		// service.
		shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);

		UpdateDialogActivity again = open(push());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());

		// Once the download has failed, accepting removes that request from the manager and starts
		// the service again, which enqueues a request under a new id.
		shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
		open(push());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowDm().getRequest(id));
		start = shadowOf(app).getNextStartedService();
		assertNotNull(start);
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 2);
		long next = new ShareMsgSharedPrefs(app).getUpdateId();
		assertTrue(next != id && shadowDm().getRequest(next) != null);

		// the personal screen's version entry keeps the same rules
		shadowOf(shadowDm().getRequest(next)).setStatus(DownloadManager.STATUS_FAILED);
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		// Waits for the newer-version text anywhere in the screen's views before tapping the
		// entry.
		TestSupport.waitFor("version check", () -> TestSupport.shownText(personal.getWindow().getDecorView()).contains("new Beta"));
		personal.findViewById(R.id.version_update).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowDm().getRequest(next));
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void otherButtonClosesAndAnIncompletePushShowsNothing() throws Exception {
		UpdateDialogActivity prompt = open(push());
		// The negative button finishes the prompt without starting any service.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prompt.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());

		// Clears the latest dialog, so the null check below sees only what the second open shows.
		ShadowAlertDialog.reset();
		JSONObject json = push();
		// Without update_log the push is incomplete and no dialog may be shown.
		json.remove("update_log");
		open(json);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * The push the prompt reads, under the keys version, download_url and update_log.
	 */
	private static JSONObject push() throws Exception {
		return new JSONObject().put("version", "1.1").put("download_url", "http://api.geoview.example/download/todaychina-1.1.apk").put("update_log", LOG);
	}

	private static UpdateDialogActivity open(JSONObject json) {
		// The JSON travels as a string extra named jsonExtra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateDialogActivity.class).putExtra("jsonExtra", json.toString());
		// setup() runs the activity through create, start and resume, so the dialog is showing on
		// return.
		return Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the click posted to the main looper, such as finishing the prompt or starting
		// the service, before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowDownloadManager shadowDm() {
		return shadowOf(manager);
	}
}
