/*
 * Drives the RfidService singleton and SerialPort against a Python stub reader that serves a
 * pseudo-terminal at a symlinked path and prints one text line per command it handles. Tests check
 * two outputs: those stub lines, read through readerOut, and the JSON-like messages the service
 * hands to its Create callback, collected in msgs. One stub and one service are shared by all
 * tests, so each test starts with Create and the per-test teardown frees the port, re-inits it to
 * LINK and empties both outputs. The stub knows three tag ids, which later tests lock or kill, so
 * those tests use different tags.
 */
package gartero;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class RfidServiceTest {

	static final String LINK = "target/rfid-link";
	static final String PWD = "00000000";
	static BufferedReader readerOut;
	/**
	 * Unbounded, so callbacks never block; messages left over from one test are cleared in free.
	 */
	static BlockingQueue<String> msgs = new LinkedBlockingQueue<>();
	static RfidService rfid;
	// a bare line: prints the first frame it gets as hex, then sends the reply given
	static final String LINE = "import os,pty,sys,tty\nm,s=pty.openpty();tty.setraw(s);os.path.lexists(sys.argv[1]) and os.remove(sys.argv[1]);os.symlink(os.ttyname(s),sys.argv[1]);print('ready',flush=True)\n"
			+ "print(os.read(m,4096).hex().upper(),flush=True);os.write(m,bytes.fromhex(sys.argv[2]));sys.stdin.read()";

	/**
	 * Merging stderr into stdout makes stub errors show up in the assertion on the first line, and
	 * waiting for "ready" ensures the link exists before any port is opened.
	 */
	static BufferedReader startReader(String... args) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("python3");
		pb.command().addAll(List.of(args));
		BufferedReader out = new BufferedReader(new InputStreamReader(pb.redirectErrorStream(true).start().getInputStream()));
		assertEquals("ready", out.readLine());
		return out;
	}

	@BeforeAll
	static void start() throws Exception {
		readerOut = startReader("stubs/rfid_reader.py", LINK, "E2001234", "E2005678", "E200AAAA");
		SystemValues.SerialPortName = LINK;
		rfid = RfidService.getInstance();
	}

	@AfterAll
	static void stop() {
		// Ends every child process, including the extra stubs started by readReplyFrames and
		// textWrite.
		ProcessHandle.current().children().forEach(ProcessHandle::destroy);
	}

	@AfterEach
	void free() throws Exception {
		rfid.Free();
		Thread.sleep(300);
		// Re-init is needed because session and readReplyFrames point the singleton at other
		// paths.
		rfid.init(LINK, 115200, 8, 1, 0, "UTF-8");
		msgs.clear();
		// Drops stub lines from this test so the next test's readLine matches its own command.
		drain();
	}

	static void drain() throws Exception {
		// ready() is true only while bytes are already buffered, so lines still on their way are
		// not drained.
		while (readerOut.ready())
			readerOut.readLine();
	}

	static String next(String szAction) throws Exception {
		while (true) {
			// Each poll waits up to 5 s; messages for other actions are skipped, e.g. inventory
			// reports while waiting for "readtag".
			String szMsg = msgs.poll(5, TimeUnit.SECONDS);
			assertNotNull(szMsg, "no " + szAction);
			if (szMsg.contains("\"" + szAction + "\""))
				return szMsg;
		}
	}

	@Test
	void rawSerialIO() {
		SerialPort port = new SerialPort(LINK, 115200, 8, 1, 0, "UTF-8");
		assertEquals(0, port.openPort());
		port.flushPort();
		port.flushInputPort();
		port.flushOutputPort();
		assertEquals(-11, port.writePort(new byte[0]));
		// 48 is the byte count of the 96-digit hex string.
		assertEquals(48, port.writePort("0118003000000217000501021800060000028C001A0100000020FFFFFFFF0020E2001234000066030002000400000000", false, true, false));
		String szRecv = "";
		// Replies can arrive in pieces and readPortHex returns null when nothing came, so this
		// spins until 72 hex digits (36 bytes) are collected.
		while (szRecv.length() < 72) {
			String szRead = port.readPortHex();
			if (szRead != null)
				szRecv += szRead;
		}
		assertTrue(szRecv.startsWith("014B0024") && szRecv.contains("028E"), szRecv);
		port.closePort();
		assertEquals(-12, port.writePort(new byte[] { 1 }));
	}

	@Test
	void session() throws Exception {
		rfid.init("target/no-such-port", 115200, 8, 1, 0, "UTF-8");
		// A missing path makes Create return false, and re-initing to LINK lets the same singleton
		// succeed afterwards.
		assertFalse(rfid.Create(msgs::add));
		rfid.init(LINK, 115200, 8, 1, 0, "UTF-8");
		assertTrue(rfid.Create(msgs::add));
		rfid.Send("01FE001500010000000103E8000B0000000100A701");
		assertEquals("identify on", readerOut.readLine());
		rfid.Free();
		assertFalse(rfid.isPortOpened());
	}

	@Test
	void power() throws Exception {
		SystemValues.gpio_rfidEn_filename = "target/gpio4a6";
		// The GPIO path is redirected to an ordinary file, so the written "1" and "0" can be read
		// back.
		rfid.gpio_rfid_config(true);
		assertEquals("1", Files.readString(Path.of(SystemValues.gpio_rfidEn_filename)));
		rfid.gpio_rfid_config(false);
		assertEquals("0", Files.readString(Path.of(SystemValues.gpio_rfidEn_filename)));
	}

	@Test
	void settings() throws Exception {
		assertTrue(rfid.Create(msgs::add));
		rfid.DoIndentify(false);
		assertEquals("identify off", readerOut.readLine());
		rfid.Switch_6c_GJB(true);
		assertEquals("protocol 6C", readerOut.readLine());
		rfid.Switch_6c_GJB(false);
		assertEquals("protocol GJB", readerOut.readLine());
	}

	@Test
	void inventory() throws Exception {
		assertTrue(rfid.Create(msgs::add));
		rfid.DoInventoryTag(true);
		assertEquals("inventory on", readerOut.readLine());
		Set<String> seen = new HashSet<>();
		// Whole messages are stored, so repeated reports of one tag collapse; the loop ends once
		// both known tags were seen.
		while (seen.size() < 2) {
			String szMsg = next("inventory");
			if (szMsg.contains("E2001234") || szMsg.contains("E2005678"))
				seen.add(szMsg);
		}
		assertTrue(seen.contains("{\"action\":\"inventory\", \"tagid\":\"E2001234\"}"));
		rfid.DoInventoryTag(false);
		assertEquals("inventory off", readerOut.readLine());
		// The 300 ms pause lets reports already in flight arrive before clearing; the following
		// 500 ms must then stay silent.
		Thread.sleep(300);
		msgs.clear();
		Thread.sleep(500);
		assertTrue(msgs.isEmpty());
	}

	@Test
	void writeThenRead() throws Exception {
		assertTrue(rfid.Create(msgs::add));
		// Sixteen hex digits are four words at word 0, so words 2..3 read back as 014B0000 and
		// words 0..1 as 12345678.
		rfid.DoWriteTagInfo("E2001234", 3, 0, "12345678014B0000", PWD);
		assertEquals("{\"action\":\"writetag\", \"error\":\"0\"}", next("writetag"));
		// read data holding 014B is no frame
		rfid.DoReadTagInfo("E2001234", 3, 2, 2, PWD);
		assertTrue(next("readtag").endsWith("\"data\":\"014B0000\"}"));
		rfid.DoReadTagInfo("E2001234", 3, 0, 2, PWD);
		assertEquals("{\"action\":\"readtag\", \"error\":\"0\", \"tagid\":\"E2001234\", \"data\":\"12345678\"}", next("readtag"));
		drain();
		// an area outside 0..3, or write data shorter than its word count, sends nothing
		rfid.DoReadTagInfo("E2001234", 4, 0, 2, PWD);
		// Four words with only "1234" (one word) of data; the identify that follows must be the
		// next stub line, proving neither call wrote anything.
		rfid.sendConfigTagsCommand(SystemValues.TAG_WRITE, 0, "FFFFFFFF", "E2001234", false, 3, 0, 4, "1234", 0, 0);
		rfid.DoIndentify(true);
		assertEquals("identify on", readerOut.readLine());
	}

	@Test
	void readReplyFrames() throws Exception {
		// the tag data length counts bytes; a frame shorter than its head, and a seen count before the result, are skipped
		BufferedReader line = startReader("-c", LINE, "target/line-link",
				"014B000000000000014B002400000259000A0020E2001234004701004A0001028E000D000000000212345678");
		rfid.init("target/line-link", 115200, 8, 1, 0, "UTF-8");
		assertTrue(rfid.Create(msgs::add));
		rfid.DoReadTagInfo("E2001234", 3, 0, 2, PWD);
		// Checks the exact frame the service builds for area 3, start word 0, two words.
		assertEquals("0118003000000217000501021800060000028C00120100000020FFFFFFFF0020E2001234000066030000000200000000", line.readLine());
		assertEquals("{\"action\":\"readtag\", \"error\":\"0\", \"tagid\":\"E2001234\", \"data\":\"12345678\"}", next("readtag"));
	}

	@Test
	void eraseThenRead() throws Exception {
		assertTrue(rfid.Create(msgs::add));
		// Words 4..5 are written, erased, then read back as zeros.
		rfid.DoWriteTagInfo("E2001234", 3, 4, "12345678", PWD);
		next("writetag");
		rfid.DoEraseTagArea("E2001234", 3, 4, 2, PWD);
		assertEquals("{\"action\":\"erasetag\", \"error\":\"0\"}", next("erasetag"));
		rfid.DoReadTagInfo("E2001234", 3, 4, 2, PWD);
		assertTrue(next("readtag").endsWith("\"error\":\"0\", \"tagid\":\"E2001234\", \"data\":\"00000000\"}"));
	}

	@Test
	void lockThenWriteFails() throws Exception {
		assertTrue(rfid.Create(msgs::add));
		// After a write lock on area 3 the write to the same tag must not report error 0.
		rfid.DoLockTag("E2005678", 3, SystemValues.LOCK_W, PWD);
		assertEquals("{\"action\":\"locktag\", \"error\":\"0\"}", next("locktag"));
		rfid.DoWriteTagInfo("E2005678", 3, 0, "1234", PWD);
		assertNotEquals("{\"action\":\"writetag\", \"error\":\"0\"}", next("writetag"));
		// a lock type outside 0..3 sends nothing
		drain();
		rfid.DoLockTag("E2005678", 3, 4, PWD);
		rfid.DoIndentify(true);
		assertEquals("identify on", readerOut.readLine());
	}

	@Test
	void killThenGone() throws Exception {
		assertTrue(rfid.Create(msgs::add));
		// After the kill, six inventory reports in a row must all lack the killed tag.
		rfid.DoKillTag("E200AAAA", "FFFFFFFF");
		assertEquals("{\"action\":\"killtag\", \"error\":\"0\"}", next("killtag"));
		rfid.DoInventoryTag(true);
		for (int i = 0; i < 6; i++)
			assertFalse(next("inventory").contains("E200AAAA"));
		rfid.DoInventoryTag(false);
	}

	@Test
	void textWrite() throws Exception {
		// A second stub with no tags on its own link, so this test never touches the shared one.
		startReader("stubs/rfid_reader.py", "target/text-link");
		SerialPort port = new SerialPort("target/text-link", 115200, 8, 1, 0, "UTF-8");
		assertEquals(0, port.openPort());
		assertEquals(3, port.writePort("AT", true, false, true));
	}
}
