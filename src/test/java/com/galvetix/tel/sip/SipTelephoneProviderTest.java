package com.galvetix.tel.sip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.ondo.uaTest;
import com.galvetix.sound.dtmf.DtmfManager;
import com.galvetix.sound.dtmf.DtmfManagerTest;
import com.galvetix.tel.CallParam;
import com.galvetix.tel.CoreTelephone;
import com.galvetix.tel.InputParam;
import com.galvetix.tel.InputResult;
import com.galvetix.tel.PlayParam;
import com.galvetix.tel.RecordParam;
import com.galvetix.tel.SimpleTelephoneEventManager;
import com.galvetix.tel.TelephoneInterface;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job C: a line of the provider calls a UA, plays a file, reads the digits the UA plays, records, drops. */
class SipTelephoneProviderTest {

	@Test
	@Timeout(60)
	void lineCallsUaPlaysDetectsDtmfRecordsDrops(@TempDir Path dir) throws Exception {
		int pb = uaTest.freePort();
		uaTest.Ua b = new uaTest.Ua(dir.resolve("ua"), pb);
		Path work = dir.resolve("tel");
		Files.createDirectories(work);
		Files.copy(Path.of("src/main/work/dtmf.properties"), work.resolve("dtmf.properties"));
		Files.write(dir.resolve("7.ul"), DtmfManagerTest.tones("7"));
		Files.write(dir.resolve("42.ul"), DtmfManagerTest.tones("42"));

		Properties p = new Properties();
		p.setProperty("workdir", work.toString());
		p.setProperty("linecount", "1");
		p.setProperty("com.galvetix.tel.sip.localport", "" + uaTest.freePort());
		p.setProperty("com.galvetix.tel.sip.proxy", "127.0.0.1:" + pb);
		SipTelephoneProvider pvd = new SipTelephoneProvider(p);
		try {
			b.await("command>");
			TelephoneInterface t = pvd.getTelephone(0);
			assertTrue(t.open());
			CompletableFuture<Integer> call = CompletableFuture.supplyAsync(
					() -> t.call(new CallParam("sip:ua@127.0.0.1:" + pb, 15000)));
			String sid = b.await("event: (\\d+): StartRinging: from=");
			b.say("s");
			b.say(sid);
			b.say("o");
			assertEquals(0, (int) call.get(10, TimeUnit.SECONDS));

			b.say("c");
			b.say(dir.resolve("cap.ul").toString());
			PlayParam play = new PlayParam();
			play.setFileName(dir.resolve("7.ul").toString());
			assertEquals(0, t.play(play).getResultCode());
			Thread.sleep(300);
			b.say("c");
			StringBuilder digits = new StringBuilder();
			OutputStream dec = DtmfManager.getDecoder(digits::append, new Properties());
			dec.write(Files.readAllBytes(dir.resolve("cap.ul")));
			assertEquals("7", digits.toString());

			b.say("p");
			b.say(dir.resolve("42.ul").toString());
			InputResult in = t.getInput(new InputParam(2, 8000));
			assertTrue(in.isDTMF());
			assertEquals("42", t.clearDTMF().toString());

			assertEquals(0, t.record(new RecordParam(work.resolve("rec.ul").toString(), 500)));
			assertTrue(Files.size(work.resolve("rec.ul")) > 0);
			// a file that cannot be written ends the recording and the call: not COMPLETE
			assertEquals(-1, t.record(new RecordParam(work.resolve("no/rec.ul").toString(), 500)));
			t.dropCall();
			b.await("EndTalking");
		} finally {
			// pvd.close() is left out: closing its SIP clients ends the JVM (SipClient.eventClose)
			pvd.closeAllTelephone();
			b.p.destroyForcibly();
		}
	}

	@Test
	@Timeout(60)
	void failedCallLeavesActiveCount(@TempDir Path dir) throws Exception {
		Properties p = new Properties();
		p.setProperty("workdir", dir.toString());
		p.setProperty("linecount", "1");
		p.setProperty("com.galvetix.tel.sip.localport", "" + uaTest.freePort());
		int none = uaTest.freePort();
		p.setProperty("com.galvetix.tel.sip.proxy", "127.0.0.1:" + none);
		SipTelephoneProvider pvd = new SipTelephoneProvider(p);
		try {
			TelephoneInterface t = pvd.getTelephone(0);
			assertTrue(t.open());
			int n = CoreTelephone.getActiveCount();
			assertTrue(t.call(new CallParam("sip:ua@127.0.0.1:" + none, 1000)) != 0);
			assertEquals(n, CoreTelephone.getActiveCount());
		} finally {
			pvd.closeAllTelephone();
		}
	}

	@Test
	void bufferedDigitThatNowStopsGivesDtmfResult() {
		SimpleTelephoneEventManager m = new SimpleTelephoneEventManager();
		m.setNonStopDtmfs("5", false);
		m.addDtmf('5', null);
		m.setNonStopDtmfs("", true);
		assertEquals(1, m.waitForEvent(1));
	}
}
