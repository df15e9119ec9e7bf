import gartero.RfidService;
import gartero.SystemValues;

// Inventory for about a second, then a read of 4 words of the user bank of the tag EPC.
// java -cp target/classes -Djava.library.path=target examples/RfidExample.java LINK EPC
public class RfidExample {
	public static void main(String[] args) throws Exception {
		SystemValues.SerialPortName = args[0];
		RfidService rfid = RfidService.getInstance();
		// Each reader message is printed as it arrives.
		if (!rfid.Create(szMsg -> System.out.println(szMsg))) {
			System.out.println("cannot open " + args[0]);
			return;
		}
		rfid.DoInventoryTag(true);
		Thread.sleep(1000);
		rfid.DoInventoryTag(false);
		rfid.DoReadTagInfo(args[1], 3, 0, 4, "00000000");
		// Gives the read reply time to arrive before Free closes the port.
		Thread.sleep(500);
		rfid.Free();
	}
}
