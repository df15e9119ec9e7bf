/*
 * Drives an RFID reader module over a serial port: it builds hex command frames, turns them into
 * bytes and writes them, while a background thread reads the port, reassembles frames and reports
 * results as JSON-style strings through the registered OnReadMessage callback. Create must run
 * first: it stores the callback, opens the port and starts the thread, and Free closes the port
 * and stops the thread. The Do* tag methods all funnel into sendConfigTagsCommand, which lays out
 * mask, tag ID, operation fields and password. Callback, thread and run flag are static, so they
 * are shared by the single instance getInstance returns.
 */
package gartero;

import java.io.FileOutputStream;

public class RfidService extends SerialPort {
	//--------------- 单例模式 ---------------
	private static RfidService instance;
	private final static  String TAG = "RfidCard";
	private RfidService() {
	}
	/**
	 * Creates the instance on the first call and returns that same object afterwards; the
	 * constructor is private, so this is the only way to get one.
	 */
	public static RfidService getInstance() {
		if (instance == null) {
			instance = new RfidService();
		}
		return instance;
	}
	
	private static Thread RecvThread = null;
	/**
	 * Loop condition of the receive thread; Free clears it before interrupting so the thread exits
	 * without printing an error.
	 */
	public static boolean RecvThread_Run = true;
	public static boolean isInventoryTag = false;
	/**
	 * Minimum hex characters (four bytes: header and length) a frame must have before the parser
	 * inspects it.
	 */
	public static int FrameHeadSize = 8;
	/**
	 * Hex characters skipped from the start of a tag-report frame to reach the tag ID.
	 */
	public static int TagHeadSize = 24;
	
    public static OnReadMessage m_fp = null;
	/**
	 * Returns false without starting the receive thread when openPort reports any nonzero code.
	 */
	public boolean Create(OnReadMessage fp) {
		m_fp = fp;
		if (openPort() != 0) {
			return false;
		}
		
		RecvThread_Run = true;
		RecvThread = new RecvThread();
        RecvThread.start();
        
		return true;
	}
	
	/**
	 * Closes the port first, then clears the run flag so that interrupting the sleeping thread
	 * ends its loop quietly.
	 */
	public void Free() {
		closePort();
		RecvThread_Run = false;
		if (RecvThread != null)
			RecvThread.interrupt();
	}
	
	 /**
	  * Overwrites the named file with the message bytes in the platform default charset; any
	  * failure is printed and swallowed.
	  */
	 public static void writeFileSys(final String filename, final String message) {
	    	try {
	    	  FileOutputStream fout = new FileOutputStream(filename);
	    	  byte[] bytes = message.getBytes();
	    	  fout.write(bytes);
	    	  fout.close();
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	} 
	 }
	 
	 /**
	  * Takes the command as a hex string; it is silently dropped when the port is not open.
	  */
	 public void Send(String szSend) {
		 if (!isPortOpened())
			 return;
		 
		 writePort(ValueTools.hexStringToBytes(szSend));
	}
	
    /**
     * Drives the reader enable line by writing "1" or "0" into the file named by
     * SystemValues.gpio_rfidEn_filename.
     */
    public void gpio_rfid_config(boolean bEn) {
    	if (bEn == true) {
    		writeFileSys(SystemValues.gpio_rfidEn_filename, "1");
    	}
    	else {
    		writeFileSys(SystemValues.gpio_rfidEn_filename, "0");
    	}
    }
    
    /**
     * Appends one final byte, 01 to switch on and 00 to switch off, to a fixed hex command frame.
     */
    public void DoIndentify(boolean bOn) {
    	String szCmd = "01FE001500010000000103E8000B0000000100A7";
    	if(bOn) {
    		szCmd += "01";
    	}
    	else {
    		szCmd += "00";
    	}
    	
    	Send(szCmd);
    }
    
    /**
     * Builds one tag operation frame and sends it: nCmdType picks the operation code, nReadArea,
     * nReadPoint and nReadWordLen give area, word offset and word count, nLockType is used only
     * for locks, and nPwd is the 32-bit access password. Invalid area or lock values and too-short
     * write data return without sending, and any exception while building also ends the call with
     * nothing sent.
     */
    public void sendConfigTagsCommand(int nCmdType, int nAddr, String szMask, String szTagID, boolean bInventory, int nReadArea,int nReadPoint, int nReadWordLen, String szWriteData,int nLockType, int nPwd) {
    	String szMsg = "";
    	try {
    		szMsg = "0217000501021800060001028C";  //head
    		
    		// Odd-length hex fields get a leading zero so they fill whole bytes, e.g. mask "FFF"
    		// becomes "0FFF" with length 4.
    		int nMaskHexLen = szMask.length();
    		if (nMaskHexLen % 2 == 1) {
    			nMaskHexLen++;
    			szMask = "0" + szMask;
    		}
    		
    		int nTagIDHexLen = szTagID.length();
    		if (nTagIDHexLen %2 == 1) {
    			nTagIDHexLen++;
    			szTagID = "0" + szTagID;
    		}
    		
    		// Body byte count of ten fixed bytes plus mask and ID bytes; a 4-character mask and a
    		// 24-character ID give 10 + 2 + 12 = 24.
    		int nTotalDataByteLen = 10 + nMaskHexLen/2 + nTagIDHexLen/2;
    		szMsg += ValueTools.intTo4Hex(nTotalDataByteLen);	//tagdata len
    		szMsg += "01"; //tagNum
    		szMsg += ValueTools.intTo4Hex(nAddr);
    		// Lengths are sent in bits, four per hex character, so 24 ID characters give 96.
    		szMsg += ValueTools.intTo4Hex(nMaskHexLen*4); //mask bit len
    		szMsg += szMask.toUpperCase();
    		szMsg += ValueTools.intTo4Hex(nTagIDHexLen*4);
    		szMsg += szTagID.toUpperCase();
    		szMsg += bInventory?"80":"00";
    		
    		// Codes 0 to 4 each append their own operation code, and code 1 also adds a second
    		// two-byte field; any other value adds nothing here.
    		switch (nCmdType) {
    		case 0:
    			szMsg += "0066";
    			break;
    		case 1:
    			szMsg += "028D";
    			szMsg += "0015";
    			break;
    		case 2:
    			szMsg += "0067";
    			break;
    		case 3:
    			szMsg += "0068";
    			break;
    		case 4:
    			szMsg += "0069";
    			break;
    		}
    		
    		// Kill frames carry no area, offset or length fields and go straight to the password.
    		if (nCmdType != SystemValues.TAG_KILL) {
    			//GB
    			if (SystemValues.protocol.compareTo("GB") == 0) {
    				switch (nReadArea) {
    					case 0: szMsg += "00"; break;
    					case 1: szMsg += "10"; break;
    					case 2: szMsg += "20"; break;
    					case 3: szMsg += "30"; break;
    					default: return;
    				}
    			}
    			else {
    				switch (nReadArea) {
    				case 0: szMsg += "00"; break;
    				case 1: szMsg += "01"; break;
    				case 2: szMsg += "02"; break;
    				case 3: szMsg += "03"; break;
    				default: return;
    				}
    			}
    			
    			// Lock frames carry the lock type in place of offset and length.
    			if (nCmdType == SystemValues.TAG_LOCK) {
					switch (nLockType) {
					case 0: szMsg += "00"; break;
	 				case 1: szMsg += "01"; break;
	 				case 2: szMsg += "02"; break;
	 				case 3: szMsg += "03"; break;
	 				default: return ;
					}
    			}
    			else {
    				szMsg += ValueTools.intTo4Hex(nReadPoint);
    				if (nCmdType == SystemValues.TAG_WRITE) {
    					// Write data must cover the word count: (length + 3) / 4 rounds characters
    					// up to words, so 5 characters pass for 2 words but 3 do not.
    					if (szWriteData == null || (szWriteData.length()+3)/4 < nReadWordLen)
    						return ;
    					
    					szMsg += ValueTools.intTo4Hex(nReadWordLen);
						// The word count is sent twice, followed by exactly nReadWordLen * 4 hex
						// characters of data.
						szMsg += ValueTools.intTo4Hex(nReadWordLen);	//value len
						// Shorter data is left-padded, longer data is cut: with 2 words, "ABCDE"
						// becomes "000ABCDE" and a 10-character value keeps its first 8.
						if (szWriteData.length() <= nReadWordLen * 4) {
							// left-pad the data with zeros up to the full word length
							for (int i = (szWriteData.length()); i < nReadWordLen * 4; i++) {
								szMsg += "0";
							}
							szMsg += szWriteData.toUpperCase();
						}
						else {
							szMsg += szWriteData.substring(0, nReadWordLen*4).toUpperCase();
						}
    					
    				}
    				else {
    					szMsg += ValueTools.intTo4Hex(nReadWordLen);
    				}
    			}
    		}
    		
    		// The password goes out high 16 bits first, then low 16 bits, so 0x12345678 gives
    		// 0x1234 then 0x5678.
    		szMsg += ValueTools.intTo4Hex((nPwd >> 16) & 0xFFFF);
    		szMsg += ValueTools.intTo4Hex(nPwd & 0xFFFF);
    		
    		// The length field counts the whole frame: 2 header, 2 length and 2 frame ID bytes,
    		// the first 9 body bytes, a second frame ID and the body from byte 11 on add up to the
    		// body length plus 6, with body bytes 9 and 10 replaced by the frame ID.
    		String szMsg2 = "0118";	//head
    		String szFrameID = "0000";
    		szMsg2 += ValueTools.intTo4Hex(szMsg.length()/2 + 6);
    		szMsg2 += szFrameID;
    		szMsg2 += szMsg.substring(0, 9*2);
    		szMsg2 += szFrameID;
            szMsg2 += szMsg.substring(11*2);
            
            Send(szMsg2);
    	}
    	catch (Exception e) {
    	}
    }
    
    /**
     * Appends 03 when is6C is true and 01 otherwise to a fixed hex command, then sends it.
     */
    public void Switch_6c_GJB(boolean is6C) {
    	String szCmd = "01FE001500010000000103E8000B0000000100A0";
    	if(is6C) {
    		szCmd += "03";
    	}
    	else {
    		szCmd += "01";
    	}
    	Send(szCmd);	
    }
    /**
     * Sends one of two fixed hex frames, one to start and one to stop.
     */
    public void DoInventoryTag(boolean bOn) {
    	String szCmd = "";
    	if (bOn) {	//start
    		szCmd = "0114003100080212002b020213000a0004010203040214000500021600090000000000028a000d00000000650002008000";
    	}
    	else {	//stop
    		szCmd = "0114002E00150212002802021300070001010214000501021600090100000000028A000D00000000650002008000";
    	}
    	Send(szCmd);
    }
    /**
     * Kill, lock, erase, write and read each build a mask of F characters as long as the tag ID,
     * so every bit of the ID must match, use address 0, parse the hex password with
     * ValueTools.hexToInt and pass through to sendConfigTagsCommand.
     */
    public void DoKillTag(String szTagID, String szPwd) {
    	String szMsk = "";
    	for (int i = 0; i < szTagID.length(); i++) {
    		szMsk += "F";
    	}
    	
    	sendConfigTagsCommand(SystemValues.TAG_KILL,0,szMsk, szTagID,false,3,0,0,null,0,ValueTools.hexToInt(szPwd));
    }
    
    public void DoLockTag(String szTagID, int nArea, int nLockType, String szPwd) {
    	String szMsk = "";
    	for (int i = 0; i < szTagID.length(); i++) {
    		szMsk += "F";
    	}
    	
    	
    	sendConfigTagsCommand(SystemValues.TAG_LOCK,0,szMsk, szTagID,false,nArea,0,0,null,nLockType,ValueTools.hexToInt(szPwd));
    }
    
    public void DoEraseTagArea(String szTagID, int nArea, int nOffSet,int nEraseWordLen, String szPwd) {
    	String szMsk = "";
    	for (int i = 0; i < szTagID.length(); i++) {
    		szMsk += "F";
    	}
    	
    	// Erase passes no data; nEraseWordLen travels in the word-count field.
    	sendConfigTagsCommand(SystemValues.TAG_ERASE,0,szMsk, szTagID,false,nArea,nOffSet,nEraseWordLen,null,0,ValueTools.hexToInt(szPwd));
    }

    public void DoWriteTagInfo(String szTagID, int nArea, int nOffSet, String szData,String szPwd) {
    	String szMsk = "";
    	for (int i = 0; i < szTagID.length(); i++) {
    		szMsk += "F";
    	}
    	
    	// The word count is szData.length() / 4 rounded down, so 10 characters send 2 words and
    	// the last 2 characters are cut.
    	sendConfigTagsCommand(SystemValues.TAG_WRITE,0,szMsk, szTagID,false,nArea,nOffSet,szData.length()/4,szData,0,ValueTools.hexToInt(szPwd));
    }
    
    public void DoReadTagInfo(String szTagID, int nArea, int nOffSet, int nReadWordLen,String szPwd) {
    	String szMsk = "";
    	for (int i = 0; i < szTagID.length(); i++) {
    		szMsk += "F";
    	}

    	sendConfigTagsCommand(SystemValues.TAG_READ,0,szMsk, szTagID,false,nArea,nOffSet,nReadWordLen,null,0,ValueTools.hexToInt(szPwd));
    }
    
    /**
     * Runs on the receive thread; messages are dropped when no callback is set.
     */
    public void PostMessage(String szMsg)
    {
    	if (m_fp == null)
    		return ;
    	
    	m_fp.OnReadMessage(szMsg);
    }
    
	/**
	 * Receive loop: polls the port every 100 ms, appends the hex text to a buffer and scans it for
	 * frames starting with 014B.
	 */
	class RecvThread extends Thread {

		public void run() {
			try {
				// nIndex and szParser persist across reads, so a frame left incomplete is resumed
				// at the same position once more data arrives.
				int nIndex = 0;			
				String szMsg = null;
				System.out.println("读取开始！");
				
				String szParser = "";
				String szRecv = "";
				
				while (RecvThread_Run) {
					
				
					szRecv = readPortHex();
					
					
					if (szRecv != null && szRecv.length() > 0) {
						
						szParser += szRecv;
						
						while (nIndex <= szParser.length()) {
							
							// Fewer than eight hex characters left: keep only the tail and restart
							// scanning at its start.
							if (szParser.length() - nIndex < FrameHeadSize) {
								szParser = szParser.substring(nIndex, szParser.length());
								nIndex = 0;
								break;
							}
							
							// Anything not starting with the 014B header is skipped one hex
							// character at a time, letting the scan find the next frame after
							// stray bytes.
							if (szParser.substring(nIndex, 4+nIndex).compareTo("014B") != 0) {
								nIndex++;
								continue;
							}
							
							// Bytes 2 and 3 hold the frame length in bytes, doubled to count hex
							// characters, so 0x0020 means 64 characters.
							int nFrameSize = ValueTools.hexToInt(szParser.substring(nIndex+4, nIndex+8))*2;
							// Waits for more data while the frame is not yet complete.
							if (szParser.length() - nIndex < nFrameSize) {
								break;
							}
							
							// Only frames with 0259 at bytes 6 and 7 are decoded as tag reports.
							if (szParser.substring(nIndex+12, 16+nIndex).compareTo("0259")==0)
							{
								int nFrameEnd = nIndex + nFrameSize;
								// Tag ID length is given in bits at bytes 10 and 11: 0x0060 = 96
								// bits = 12 bytes = 24 hex characters.
								int nTagIDByteLen = ValueTools.hexToInt(szParser.substring(nIndex+20,nIndex+24))/8;
								nIndex += TagHeadSize;
								String szTagID = szParser.substring(nIndex, nIndex + nTagIDByteLen*2);
								nIndex += nTagIDByteLen*2;
						
								// Optional sub-fields 0047, 0048, 0049 and 004A are skipped by
								// fixed widths of 6, 20, 20 and 8 hex characters, and are
								// recognised only in that order.
								if (szParser.substring(nIndex, 4+nIndex).compareTo("0047") == 0) {
									nIndex += 6;
								}
								if (szParser.substring(nIndex, 4+nIndex).compareTo("0048") == 0) {
									nIndex += 20;
								}
								if (szParser.substring(nIndex, 4+nIndex).compareTo("0049") == 0) {
									nIndex += 20;
								}
								if (szParser.substring(nIndex, 4+nIndex).compareTo("004A") == 0) {
									nIndex += 8;
								}
									// The operation code follows the skipped fields; at the frame
									// end it is taken as 0, which falls to the inventory case.
									int nCmdType = nIndex < nFrameEnd ? ValueTools.hexToInt(szParser.substring(nIndex, nIndex+4)) : 0;
									int nError = 0;
									switch (nCmdType) {
									case 0x6a:
										// For write, erase, lock and kill replies the error value
										// is the single byte four bytes after the code.
										nError = ValueTools.hexToInt(szParser.substring(nIndex+8, nIndex+10));
										szMsg = "{"+ 
					    						"\"action\":" +"\"writetag\", " +
						    					"\"error\":" + "\"" + nError + "\"" + "}";
										PostMessage(szMsg);
										break;
									case 0x6b:
										nError = ValueTools.hexToInt(szParser.substring(nIndex+8, nIndex+10));
										szMsg = "{"+ 
					    						"\"action\":" +"\"erasetag\", " +
						    					"\"error\":" + "\"" + nError + "\"" + "}";
										PostMessage(szMsg);
										break;
									case 0x6c:
										nError = ValueTools.hexToInt(szParser.substring(nIndex+8, nIndex+10));
										szMsg = "{"+ 
					    						"\"action\":" +"\"locktag\", " +
						    					"\"error\":" + "\"" + nError + "\"" + "}";
										PostMessage(szMsg);
										break;
									case 0x6d:
										nError = ValueTools.hexToInt(szParser.substring(nIndex+8, nIndex+10));
										szMsg = "{"+ 
					    						"\"action\":" +"\"killtag\", " +
						    					"\"error\":" + "\"" + nError + "\"" + "}";
										PostMessage(szMsg);
										break;
									case 0x28E:
										// Read replies put the error byte six bytes after the
										// code, then a two-byte word count, then the data at four
										// hex characters per word.
										nError = ValueTools.hexToInt(szParser.substring(nIndex+12, nIndex+14));
										int nReadWordLen= ValueTools.hexToInt(szParser.substring(nIndex+14, nIndex+18));
										String szRead = szParser.substring(nIndex+18, nIndex+18+nReadWordLen*2*2);
										szMsg = "{"+ 
												"\"action\":" +"\"readtag\", " +
				    							"\"error\":" + "\"" + nError + "\"" + 
				    							", "+"\"tagid\":" + "\"" + szTagID + "\"" + 
				    							", \"data\":" + "\"" + szRead + "\"" +
				    							"}";
									    PostMessage(szMsg);
										break;
									// Any other code is reported as an inventory result carrying
									// just the tag ID.
									default:
										szMsg = "{"+ 
												"\"action\":" +"\"inventory\", " +
						    					"\"tagid\":" + "\"" + szTagID + "\"" + 
							    				"}";
										PostMessage(szMsg);
										break;
									}
									// Jumps to the end given by the length field, whatever the
									// decoded fields covered.
									nIndex = nFrameEnd;
									continue;
								
							}
							else {
								// Other frames are skipped whole; Math.max keeps the step at eight
								// characters or more even if the length field reads 0.
								nIndex += Math.max(nFrameSize, FrameHeadSize);
							}
						}
						
					}
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				// Interrupts while the run flag is still set are printed; one raised by Free,
				// which clears the flag first, ends the thread quietly.
				if (RecvThread_Run)
					e.printStackTrace();
			}
		}

	}

}
