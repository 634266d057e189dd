package com.iflytek.xiri.dongle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class IrCodeDataAssist {
	
    /**
    * Wave type.
    */
    public enum TWAVE_TYPE {
        TWAVE_H, //!< highlevel
        TWAVE_L, //!< lowlevel
        TWAVE_NONE
    }
    
    private static final String TAG = "IrCodeDataAssist";
	
	private static class IrSecInfo {
		public int type; //section mask
		public int rvaAddr; //addr
		public int len;		 //num of cf_bits
	};
	
	/**
	 * Ir code data information.
	 */
	public static class IrCodeDataInfo {
		public int freq;	//unit:Hz
		public int type;	//ir protocol
		public byte[] irCodeBytes;
		
		public IrCodeDataInfo() {
			freq = -1;
			type = -1;
			irCodeBytes = null;
		}
	};
	
	public static class TWaveNode {
	    TWAVE_TYPE type; //wave type
	    int time;	//keep time, Unit: us.
	}
    
    /**
     * Analyse ir bin file format, flat binary style.
     * @param data Input bytes, include ir bin flat code.
     * @param info Ir code information struct, to hold the flat code and ir information.
     * @return true: success, or fail.
     */
    public static boolean analyseIrBinCodeInfo(byte[] data, IrCodeDataInfo info) {
    	if (data == null || info == null)
    		return false;
    	
    	boolean result = false;
    	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    	
    	try {
    		// The tag is read little-endian, as convertIrBinCodeInfoToBytes writes it, and compared
    		// unsigned; any tag other than 0x5A02 or 0x5A05 leaves the result false.
    		int tag = UShort(Short.reverseBytes(dis.readShort()));
    		
    		switch (tag) {
				case 0x5A02:
					//format IrCFormat
					result = analyseCFIrFormat(dis, info);
					break;
				case 0x5A05:
					//format IrWFormat
					result = analyseWFIrFormat(dis, info);
					break;
				default:
					break;
			}
    	
    	} catch (IOException e) {
    		result = false;
    	}
    	
    	try {
    		dis.close();
		} catch (IOException e) {		
		}
    	
    	return result;
    }
    
    /**
     * Convert ir code bytes to string form, look like "H9000, L4000, H536, L612 ..."
     * @param info
     * @return string form, look like "H9000, L4000, H536, L612 ...".
     */
    public static String convertIrCodeDataInfoToString(IrCodeDataInfo info) {
		
		ArrayList<TWaveNode> wlist = convertIrCodeDataInfoToTWaveNodes(info);
		
		if (wlist == null)
			return "";
		
		StringBuilder build = new StringBuilder();
		
		boolean isFirst = true;
		for(TWaveNode w : wlist) {
			if (isFirst == true) {
				isFirst = false;
			} else {
				build.append(", ");
			}
			
			build.append(String.format("%s%d", w.type == TWAVE_TYPE.TWAVE_H ? "H" : "L", w.time));
		}
		
		return build.toString();
	}
    
    /**
     * Judge if two input can be think as same ir wave.
     * 
     * @return true - that two input can be think as same ir wave.
     */
    public static boolean isSameIrWave(IrCodeDataInfo info1, IrCodeDataInfo info2) {
    	
    	if (info1 == null || info2 == null)
    		return false;
    	
    	// Frequencies are compared after rounding to the nearest kHz, e.g. 37900 and 38400 both
    	// give 38.
    	if(((info1.freq + 500) / 1000) != ((info2.freq + 500) / 1000))
    	{
    		return false;
    	}
    	
    	ArrayList<TWaveNode> wlist1 = convertIrCodeDataInfoToTWaveNodes(info1);
    	ArrayList<TWaveNode> wlist2 = convertIrCodeDataInfoToTWaveNodes(info2);
    	
    	if (wlist1 == null || wlist2 == null) {
    		return false;
    	}
    	
    	if (wlist1.size() == 0 || wlist2.size() == 0) {
    		return false;
    	}
    	
    	// A trailing low level is the idle gap after the signal, so it is dropped before
    	// comparing. The lists are fresh copies, so info is untouched.
    	if (wlist1.get(wlist1.size() - 1).type == TWAVE_TYPE.TWAVE_L) {
    		wlist1.remove(wlist1.size() - 1);
    	}
    	
    	if (wlist2.get(wlist2.size() - 1).type == TWAVE_TYPE.TWAVE_L) {
    		wlist2.remove(wlist2.size() - 1);
    	}
    	
    	int node_sum = -1;
    	ArrayList<TWaveNode> wlist_big = null;
    	ArrayList<TWaveNode> wlist_small = null;    	
    	
    	if (wlist1.size() > wlist2.size()) {
    		wlist_big = wlist1;
    		wlist_small = wlist2;
    	} else {
    		wlist_big = wlist2;
    		wlist_small = wlist1;
    	}
    	
    	node_sum = wlist_small.size(); 
    	
    	//because the big list may have tail data, so need not check. 
    	for(int i = 0;i < node_sum;++i) {
    		
    		TWaveNode node1 = wlist_small.get(i);
    		TWaveNode node2 = wlist_big.get(i);
    		
    		if (node1.type != node2.type) {
    			MyLog.say_e(TAG, "ir diff, hl, index=" + i);
    			return false;
    		}
    		
    		// Each duration may differ from the pair's mean by at most 20%, e.g. 500 and 700 (mean
    		// 600, 16.7%) match, but 500 and 800 (mean 650, 23%) do not.
    		int cmp_time = (node1.time + node2.time) / 2;
    		
    		// The mean is 0 only for near-zero durations; this check skips them to avoid dividing
    		// by zero.
    		if (cmp_time != 0) {
    			float cmp_cast = (float)Math.abs(node1.time - cmp_time) / (float)cmp_time;
    			
    			if (cmp_cast > 0.2) {
    				MyLog.say_e(TAG, "ir diff, 0.2, index=" + i);
    				return false;
    			}
    		}
    	}
    	
    	//Process the last big list's node
    	if (node_sum < wlist_big.size()) {
    		TWaveNode node = wlist_big.get(node_sum);
    		
    		if (node.type != TWAVE_TYPE.TWAVE_L ||
    				node.time < 20000) {
    			MyLog.say_e(TAG, "ir diff, stop bit, last");
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    /**
     * Convert IrCodeDataInfo object to wave node list.
     * @param info ir code data information.
     * @return node list, or null.
     */
    private static ArrayList<TWaveNode> convertIrCodeDataInfoToTWaveNodes(IrCodeDataInfo info) {
    	
    	if (info == null || info.irCodeBytes == null)
    		return null;
    	
    	ArrayList<TWaveNode> wlist = new ArrayList<TWaveNode>();
    	
    	int pos = 0;
    	// An odd trailing byte is ignored, since every level is a 16-bit word.
    	int data_len = info.irCodeBytes.length / 2 * 2;
    	short wrd = 0;
    	TWAVE_TYPE curr_type = TWAVE_TYPE.TWAVE_NONE;
    	int curr_time = 0;
    	TWaveNode node = new TWaveNode();
    	node.type = TWAVE_TYPE.TWAVE_NONE;
    	node.time = 0;
    	
    	while (pos < data_len) {
			// Words are little-endian. Bit 15 clear means high, set means low, and bits 0-14 hold
			// microseconds. For example, bytes 28 23 give H9000, and A0 8F give L4000.
			wrd = (short)(((info.irCodeBytes[pos] & 0xFF) | (info.irCodeBytes[pos + 1] << 8) & 0xFF00));
			
			curr_type = (wrd & 0x8000) == 0 ? TWAVE_TYPE.TWAVE_H : TWAVE_TYPE.TWAVE_L;
			curr_time = wrd & 0x7FFF;
			
			// Adjacent words of the same level merge into one node with the summed time. The NONE
			// sentinel keeps the initial empty node out of the list.
			if (node.type != curr_type) {
				if (node.type != TWAVE_TYPE.TWAVE_NONE)
					wlist.add(node);
					
				node = new TWaveNode();
				node.type = curr_type;
				node.time = curr_time;
			} else {
				node.time += curr_time;
			}
			
			pos += 2;
    	}
    	
    	if (node.type != TWAVE_TYPE.TWAVE_NONE)
    		wlist.add(node);
    	
    	return wlist;
    }
    
    //CF格式
    private static boolean analyseCFIrFormat(DataInputStream dis, IrCodeDataInfo info) throws IOException {
    	// Header fields are little-endian and must be read in file order, because each read advances
    	// the stream.
    	int sdb_count = UShort(Short.reverseBytes(dis.readShort()));
    	int tog_count = UShort(Short.reverseBytes(dis.readShort()));
    	int stop_bits = UShort(Short.reverseBytes(dis.readShort()));
    	int bit_freq = UShort(Short.reverseBytes(dis.readShort()));
    	
    	// Both counts are single bytes (0-255), each counting 16-bit words.
    	int sdb_bits = dis.read();
    	int tog_bits = dis.read();
    	
    	byte[] sdb = null;
    	if (sdb_bits != 0) {
    		sdb = new byte[sdb_bits * 2];
    		dis.read(sdb, 0, sdb.length);
    	}
    	
    	byte[] tog = null;
    	if (tog_bits != 0) {
    		tog = new byte[tog_bits * 2];
    		dis.read(tog, 0, tog.length);
    	}
    	
    	int sec_count = UShort(Short.reverseBytes(dis.readShort()));
    	
    	ArrayList<IrSecInfo> secArr = new ArrayList<IrSecInfo>();
    	// The section table comes first. Each section's data then follows in table order.
    	for (int i = 0; i < sec_count; i++) {
    		IrSecInfo secInfo = new IrSecInfo();
    		
    		secInfo.type = dis.read();
    		secInfo.rvaAddr = dis.read();
    		secInfo.len = UShort(Short.reverseBytes(dis.readShort()));
    		
    		secArr.add(secInfo);
    	}    	
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (IrSecInfo s : secArr) {
        	byte[] codeData = null;
        	// With bit 0x80 set, the section holds len raw 16-bit words that are copied as is.
        	if ((s.type & 0x80) != 0) {
        		codeData = new byte[s.len * 2]; //用户自定义格式，一个bit，换算成字节，是2个字节的长度
        		dis.read(codeData);
        		baos.write(codeData);
        	} else {
        		// Otherwise it holds len bits packed MSB first. For example, len 10 reads 2 bytes,
        		// and bit 9 is bit 6 of byte 1.
        		codeData = new byte[(s.len + 7) / 8]; //其余的数据，一个bit为可视的1个比特位
        		dis.read(codeData);
        		
        		for (int i = 0; i < s.len; i++) {
        			int byte_index = i / 8;
        			int bit_index = i % 8;
        			
        			int bit = ((codeData[byte_index] >> (7 - bit_index)) & 0x1);
        			
        			// A 1 bit expands to the tog words and a 0 bit to the sdb words.
        			if (bit == 1) {
        				baos.write(tog);
        			} else {
        				baos.write(sdb);
        			}
        		}
        	}
        }
        
        baos.flush();
        // info is filled only after every section has been decoded.
        info.freq = bit_freq;
        info.irCodeBytes = baos.toByteArray();
        baos.close();
    	
    	return true;
    }
    
    //WF格式
    private static boolean analyseWFIrFormat(DataInputStream dis, IrCodeDataInfo info) throws IOException {
    	int data_len = UShort(Short.reverseBytes(dis.readShort()));
    	int bit_freq = UShort(Short.reverseBytes(dis.readShort()));
    	int idle_code = UShort(Short.reverseBytes(dis.readShort()));
    	int code_len = UShort(Short.reverseBytes(dis.readShort()));
    	
    	// code_len counts 16-bit words, so the byte count is twice that.
    	byte[] code_bytes = new byte[code_len * 2];
    	dis.read(code_bytes);
    	
    	info.freq = bit_freq;
    	info.irCodeBytes = code_bytes;
    	
    	return true;
    }
    
    /**
     * Convert IrCodeDataInfo object to byte codes
     * @param irCodeDataInfo
     * @return new byte codes
     */
    public static byte[] convertIrBinCodeInfoToBytes(IrCodeDataInfo irCodeDataInfo) {
    	
    	if (irCodeDataInfo == null || irCodeDataInfo.irCodeBytes == null) {
    		return null;
    	}
    	
    	// freq is stored in 16 bits and read back unsigned, so only 0-65535 Hz round-trips.
    	int freq = irCodeDataInfo.freq;
    	//定义格式为双字节顺序表示(16Bit), 这里除以2
    	int code_len = irCodeDataInfo.irCodeBytes.length / 2;
    	byte[] temp_data = null;
    	//return data
    	byte[] bin_data = null;
    	
    	try {
    		//写入临时数据
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(baos);
    		
    		//写入头: 2字节, 
    		dos.writeShort(Short.reverseBytes((short)0x5A05));
    		//写入长度: 2字节, 单位字节
    		dos.writeShort(Short.reverseBytes((short)(12 + code_len * 2)));
    		
    		//写入信息
    		dos.writeShort(Short.reverseBytes((short)freq));
    		// This slot is always written as zero.
    		dos.writeShort(0);
    		dos.writeShort(Short.reverseBytes((short)code_len));
    		dos.write(irCodeDataInfo.irCodeBytes, 0, code_len * 2);
    		// Flushing lets baos hold the header and payload before the checksum is computed over
    		// them.
    		dos.flush();
    		
    		//计算校验
    		dos.writeShort(Crc16.calculate(baos.toByteArray()));
    		dos.flush();
    		
    		dos.close();
    		
    		//获取临时数据
    		temp_data = baos.toByteArray();
    		baos.close();
    		
    	} catch (IOException e) {
    		
    	}
    	
    	// An IOException leaves temp_data null, so null is returned.
    	if (temp_data != null) {
    		bin_data = temp_data;
    	}
    	
    	return bin_data;
    }
    
    /**
     * Widens without sign extension, e.g. (short)0xFA00 becomes 64000.
     */
    private static int UShort(final short s) {
    	return s & 0xFFFF;
    }
}
