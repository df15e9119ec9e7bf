/*
 * Wraps a native serial port reached through JNI: the native open call returns a file descriptor,
 * around which Java file streams are built for reading and writing. Settings come from
 * SystemValues by default or from the constructor and are stored by init; openPort applies them,
 * so later setter changes only take effect at the next open. The portOpened flag is checked by
 * every read and write method, so calls on a closed port return error codes or null instead of
 * touching the streams.
 */
package gartero;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private static final String TAG = "SerialPort_java";

	/**
	 * Default line settings; both constructors overwrite them through init.
	 */
	protected int baud = 115200;
	protected int databits = 8;
	protected int stopbits = 1;
	protected int parity = 0;

	protected FileDescriptor mFd;
	protected FileInputStream mFileInputStream;
	protected FileOutputStream mFileOutputStream;
	protected String serialPortName;
	protected File portFile;
	protected String charset = "UTF-8";
	protected boolean portOpened = false;

	static {
		try {
			System.loadLibrary("SerialPort_JNI");
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Load CodeGun libary error:/n " + e.toString());
		}
	}

	public SerialPort() {
		init(SystemValues.SerialPortName, SystemValues.SerialPortBaud,
				SystemValues.SerialPortDatabits, SystemValues.SerialPortStopbits,
				SystemValues.SerialPortParity,SystemValues.SerialPortCharset);
	}

	public SerialPort(String port, int baud, int databits, int stopbits,
			int parity, String charset) {
		init(port, baud, databits, stopbits, parity, charset);
	}

	// JNI
	private native FileDescriptor openSerialPort(String path, int baudrate,
			int flags, int databits, int stopbits, int parity);

	private native void closeSerialPort();

	private native void flushSerialPort();

	private native void flushInputSerialPort();

	private native void flushOutputSerialPort();

	// 实例方法
	public void init(String port, int baud, int databits, int stopbits,
			int parity, String charset) {
		this.serialPortName = port;
		this.baud = baud;
		this.databits = databits;
		this.stopbits = stopbits;
		this.parity = parity;
		this.charset = charset;
		// new File throws only on a null name; portFile is then null and openPort refuses with -1.
		try {
			portFile = new File(serialPortName);
		} catch (Exception e) {
			portFile = null;
		}
	}

	/**
	 * Returns 0 on success or when already open, -1 for a missing name, missing file object or
	 * negative baud, and -4 when the native open gives no descriptor.
	 */
	public int openPort() {
		if (portOpened)
			return 0;

		if ((serialPortName == null || portFile == null || baud < 0)) {
			return -1;
		}

		// 打开串口的参数设置
		mFd = openSerialPort(portFile.getAbsolutePath(), baud, 0, databits,
				stopbits, parity);

		if (mFd == null)
			return -4;

		mFileInputStream = new FileInputStream(mFd);
		if (mFileInputStream == null) {
			return -5;
		}
		mFileOutputStream = new FileOutputStream(mFd);
		if (mFileOutputStream == null) {
			return -6;
		}

		portOpened = true;
		return 0;
	}

	/**
	 * Clears the flag before the native close, so repeated calls close only once.
	 */
	public void closePort() {
		if (portOpened) {
			portOpened = false;
			closeSerialPort();
		}
	}

	/**
	 * With hexInput the string is parsed as hex and isAutoR appends the byte 0D; otherwise it is
	 * encoded in charset and isAutoR appends a carriage return, the same byte as text.
	 */
	public int writePort(String inString, boolean closePortThen,boolean hexInput, boolean isAutoR) {
		String data = inString;
		if (hexInput) {
			if (isAutoR) {
				data += "0D";
			}
			return writePort(ValueTools.hexStringToBytes(data), closePortThen);
		} else {
			if (isAutoR) {
				data += "\r";
			}
			return writePort(data.getBytes(java.nio.charset.Charset.forName(charset)), closePortThen);
		}
	}

	public int writePort(byte[] inBytes) {
		return writePort(inBytes, false);
	}

	/**
	 * Returns the number of bytes written, -11 for null or empty input, and -12 when the port is
	 * closed or the write throws; closePortThen closes the port after any write attempt,
	 * successful or not.
	 */
	public int writePort(byte[] inBytes, boolean closePortThen) {
		int ret = 0;

		if (inBytes == null || inBytes.length == 0) {
			return -11;
		}

		if (!isPortOpened())
			return -12;
		
		
		try {
			mFileOutputStream.write(inBytes);
			ret = inBytes.length;
		} catch (Exception e) {
			ret = -12;
		}
		if (closePortThen)
			closePort();
		return ret;
	}


	public byte[] readPort() {
		return readPort(SystemValues.SerialPortReadLen);
	}

	/**
	 * Reads once into a buffer of bufferSize bytes and returns only the bytes received, via
	 * ValueTools.getSubBytes; null when the port is closed, the size is not positive, nothing was
	 * read or the read throws.
	 */
	public byte[] readPort(int bufferSize) {
		if (!isPortOpened())
			return null;

		if ( bufferSize <=0)
			return null;
		
		byte[] pRecvBuffer = new byte[bufferSize];
		try {
			int readSize = mFileInputStream.read(pRecvBuffer);
			if (readSize <= 0)
				return null;
			
			pRecvBuffer = ValueTools.getSubBytes(pRecvBuffer, readSize);
		} catch (Exception e) {
			pRecvBuffer = null;
		}
		return pRecvBuffer;
	}

	public String readPortHex() {
		return readPortHex(SystemValues.SerialPortReadLen,false);
	}

	@SuppressWarnings("unused")
	public String readPortHex(int bufferSize, boolean closePortThen) {
		String data = null;
		byte[] bytesdata = readPort(bufferSize);
		if (bytesdata != null && bytesdata.length>0)
			data = ValueTools.bytesToHexString(bytesdata);
		if (closePortThen)
			closePort();
		return data;
	}

	public void flushPort() {
		flushSerialPort();
	}

	public void flushInputPort() {
		flushInputSerialPort();
	}

	public void flushOutputPort() {
		flushOutputSerialPort();
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public FileDescriptor getmFd() {
		return mFd;
	}

	public void setmFd(FileDescriptor mFd) {
		this.mFd = mFd;
	}

	public FileInputStream getmFileInputStream() {
		return mFileInputStream;
	}

	public void setmFileInputStream(FileInputStream mFileInputStream) {
		this.mFileInputStream = mFileInputStream;
	}

	public FileOutputStream getmFileOutputStream() {
		return mFileOutputStream;
	}

	public void setmFileOutputStream(FileOutputStream mFileOutputStream) {
		this.mFileOutputStream = mFileOutputStream;
	}

	public String getSerialPortName() {
		return serialPortName;
	}

	/**
	 * Changes only the stored name; openPort opens portFile, which init built, so the name alone
	 * does not change the device opened.
	 */
	public void setSerialPortName(String serialPortName) {
		this.serialPortName = serialPortName;
	}

	public int getBaud() {
		return baud;
	}

	public void setBaud(int baud) {
		this.baud = baud;
	}

	public int getDatabits() {
		return databits;
	}

	public void setDatabits(int databits) {
		this.databits = databits;
	}

	public boolean isPortOpened() {
		return portOpened;
	}

	public void setPortOpened(boolean portOpened) {
		this.portOpened = portOpened;
	}

	public File getPortFile() {
		return portFile;
	}

	public void setPortFile(File portFile) {
		this.portFile = portFile;
	}

	public int getStopbits() {
		return stopbits;
	}

	public void setStopbits(int stopbits) {
		this.stopbits = stopbits;
	}

	public int getParity() {
		return parity;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

}
