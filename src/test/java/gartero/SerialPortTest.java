/*
 * Checks SerialPort on a path that does not exist: open gives -4, writes -12, reads null, and a
 * null name opens with -1.
 */
package gartero;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SerialPortTest {

	@Test
	void openFailsOnMissingPort() {
		SerialPort port = new SerialPort("target/no-such-port", 115200, 8, 1, 0, "UTF-8");
		assertEquals(-4, port.openPort());
		assertEquals(-12, port.writePort(new byte[] { 1 }));
		assertNull(port.readPort());
		assertEquals(-1, new SerialPort(null, 115200, 8, 1, 0, "UTF-8").openPort());
	}
}
