package com.quadelor.walkwebclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPageActivityTest {

	private WebPageActivity open(String url) {
		Intent intent = new Intent().putExtra(WebPageActivity.EXTRA_URL, url)
				.putExtra(WebPageActivity.EXTRA_TITLE, "通知公告");
		return Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
	}

	private void addViewer(WebPageActivity a, String type) throws Exception {
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType(type);
		ComponentName viewer = new ComponentName("viewer", "viewer.View");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	private WebView page(WebPageActivity a) {
		return (WebView) a.findViewById(R.id.webview_page);
	}

	private boolean follow(WebPageActivity a, String url) {
		return shadowOf(page(a)).getWebViewClient().shouldOverrideUrlLoading(page(a), url);
	}

	/** Follows a link to the named file, lets its download end with the given status and broadcasts the completion. */
	private void completeDownload(WebPageActivity a, String name, int status) {
		follow(a, "http://oa.example/files/" + name);
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = shadowOf(dm).getRequestCount() - 1; // the shadow numbers requests from 0
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void operationPageOpensWithUrlAndTitle() {
		WebPageActivity a = open("oa.example/notice");
		assertEquals("http://oa.example/notice", shadowOf(page(a)).getLastLoadedUrl());
		assertEquals("通知公告", ((TextView) a.findViewById(R.id.text_page_name)).getText().toString());
	}

	@Test
	public void pdfLinkIsDownloadedOrdinaryLinkLoadsInPlace() throws Exception {
		WebPageActivity a = open("http://oa.example/notice");
		File old = new File(WalkApplication.getInstance().getAppDownloadPath(), "a.pdf");
		assertTrue(old.createNewFile());
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);

		assertTrue(follow(a, "http://oa.example/files/a.pdf"));
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals(Uri.fromFile(old), shadowOf(shadowOf(dm).getRequest(0)).getDestination());
		assertFalse(old.exists());
		assertEquals("http://oa.example/notice", shadowOf(page(a)).getLastLoadedUrl());

		assertTrue(follow(a, "http://oa.example/list.html"));
		assertEquals("http://oa.example/list.html", shadowOf(page(a)).getLastLoadedUrl());
		assertEquals(1, shadowOf(dm).getRequestCount());
	}

	@Test
	public void completedDownloadOpensInViewer() throws Exception {
		WebPageActivity a = open("http://oa.example/notice");
		addViewer(a, "application/pdf");

		completeDownload(a, "a.pdf", DownloadManager.STATUS_SUCCESSFUL);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(new File(WalkApplication.getInstance().getAppDownloadPath(), "a.pdf").getPath(),
				view.getData().getPath());
		assertFalse(WalkApplication.getInstance().isInSafeMode());
	}

	@Test
	public void failedDownloadShowsToast() {
		WebPageActivity a = open("http://oa.example/notice");
		completeDownload(a, "a.pdf", DownloadManager.STATUS_FAILED);
		assertEquals("文件加载失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void officeDocumentWithSpaceInNameOpensInViewer() throws Exception {
		WebPageActivity a = open("http://oa.example/notice");
		String docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		addViewer(a, docx);

		completeDownload(a, "report%20v1.docx", DownloadManager.STATUS_SUCCESSFUL);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(docx, view.getType());
		assertTrue(view.getData().getPath().endsWith("/report v1.docx"));
	}
}
