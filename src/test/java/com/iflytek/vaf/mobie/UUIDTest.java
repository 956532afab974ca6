/*
 * Tests UUID.init through its listener by counting onOK and onError calls and reading the id at
 * the moment onOK fires. Each test points the registration host at a LocalHttp server and covers
 * one path: an id already in preferences, a fresh id fetched and written to external storage, an
 * answer without a usable id, and a failing server. The counters are atomics and the captured id
 * is volatile, because the worker thread writes them while the test thread polls them through
 * Wait.until.
 */
package com.iflytek.vaf.mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.iflytek.xiri.mobile.LocalHttp;
import com.iflytek.xiri.mobile.Wait;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device id, from storage or from the registration server (a local one here). */
@RunWith(RobolectricTestRunner.class)
public class UUIDTest {
	private final AtomicInteger ok = new AtomicInteger();
	private final AtomicInteger error = new AtomicInteger();
	private volatile String idAtOK;
	/**
	 * Reads getUUID inside onOK, so a test can check that the id was set before the listener was
	 * told.
	 */
	private final UUID.UUIDListener listener = new UUID.UUIDListener() {
		public void onOK() {
			ok.incrementAndGet();
			idAtOK = UUID.getUUID();
		}

		public void onError() {
			error.incrementAndGet();
		}
	};

	private Context context() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void storedIdAnswersAtOnceWithoutAsking() throws Exception {
		// The preferences file and key that init reads; a stored value means the server is never
		// asked.
		context().getSharedPreferences("UUID", 0).edit().putString("uuid", "stored-id").commit();
		try (LocalHttp server = new LocalHttp("itv2-id.openspeech.cn")) {
			UUID.init(context(), listener);
			// onOK has already run when init returns, so the stored path answers synchronously.
			assertEquals(1, ok.get());
			assertEquals("stored-id", UUID.getUUID());
			// A fixed wait gives any stray request time to arrive before asserting that none did.
			Wait.until(300, () -> false);
			assertTrue(server.requests.isEmpty());
		}
	}

	@Test
	public void newIdComesFromServerAndIsSaved() throws Exception {
		// Mounted storage lets the id be saved to the file checked below.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (LocalHttp server = new LocalHttp("itv2-id.openspeech.cn").answer(200, "{\"uuid\":\"id-from-server\"}")) {
			UUID.init(context(), listener);
			// Right after init the id is still empty, so this path answers later, from the worker.
			assertEquals("", UUID.getUUID());
			assertTrue(Wait.until(5000, () -> ok.get() == 1));
			// The id is there for the caller as soon as it is told.
			assertEquals("id-from-server", idAtOK);
			// The exact registration path and query the server must have received.
			assertEquals("/v3/registerapp/?version=1.0.0", server.requests.get(0));
			File saved = new File(Environment.getExternalStorageDirectory(), "com.iflytek.xiri.mobile/UUID");
			// The file can be written after onOK, so its length is polled before it is read.
			assertTrue(Wait.until(5000, () -> saved.length() > 0));
			assertEquals("id-from-server", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
			assertEquals("id-from-server", UUID.getUUID());
			assertEquals(0, error.get());
		}
	}

	@Test
	public void answerWithoutIdIsRetriedThenError() throws Exception {
		try (LocalHttp server = new LocalHttp("itv2-id.openspeech.cn").answer(200, "{\"uuid\":\"\"}")) {
			UUID.init(context(), listener);
			// A 200 answer with an empty uuid is followed by another request.
			assertTrue(Wait.until(3000, () -> server.requests.size() > 1));
			// The later answers are not JSON at all; onError still comes exactly once and no id is
			// kept.
			server.answer(200, "not json");
			assertTrue(Wait.until(10000, () -> error.get() == 1));
			assertEquals(0, ok.get());
			assertEquals("", UUID.getUUID());
		}
	}

	@Test
	public void failingServerIsRetriedForFiveSecondsThenError() throws Exception {
		try (LocalHttp server = new LocalHttp("itv2-id.openspeech.cn").answer(500, "down")) {
			long start = System.currentTimeMillis();
			UUID.init(context(), listener);
			assertTrue(Wait.until(10000, () -> error.get() == 1));
			// Retries last at least five seconds before the one onError.
			assertTrue(System.currentTimeMillis() - start >= 5000);
			assertTrue(server.requests.size() > 1);
			assertEquals(0, ok.get());
			// Nothing is written to external storage when no id was obtained.
			assertFalse(new File(Environment.getExternalStorageDirectory(), "com.iflytek.xiri.mobile/UUID").exists());
		}
	}
}
