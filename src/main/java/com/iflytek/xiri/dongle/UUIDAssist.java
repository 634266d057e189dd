/*
 * Converts between 16-byte dongle UUIDs and 32-character hex strings, two characters per byte with
 * the high nibble first.
 */
package com.iflytek.xiri.dongle;

public class UUIDAssist 
{	
	public final static int DONGLE_UUID_LEN = 16;
	
	/**
	 * Characters outside 0-9, A-F and a-f fall through the switch and yield 0, so bad input never
	 * fails.
	 */
	private static int charToInt(char c)
	{
		int result = 0;
		
		switch(c)
		{
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			result = c - '0';
			break;
		case 'A':
		case 'B':
		case 'C':
		case 'D':
		case 'E':
		case 'F':
			result = c - 'A' + 10;
			break;
		case 'a':
		case 'b':
		case 'c':
		case 'd':
		case 'e':
		case 'f':
			result = c - 'a' + 10;
			break;
		}
		
		return result;
	}
	
	/**
	 * Returns null unless the string is exactly 32 characters; for example the pair "1f" gives (1
	 * << 4) | 15 = 0x1F.
	 */
	public static byte[] string_to_uuid(String uuid_string)
	{
		byte[] uuid_data = null;
		char high, low;
		
		if (uuid_string != null && uuid_string.length() == DONGLE_UUID_LEN * 2)
		{
			uuid_data = new byte[DONGLE_UUID_LEN];
			
			for (int i = 0; i < DONGLE_UUID_LEN; i++)
			{
				high = uuid_string.charAt(i * 2);
				low = uuid_string.charAt(i * 2 + 1);
				
				uuid_data[i] = (byte)(((charToInt(high) & 0xF) << 4) | (charToInt(low) & 0xF));
			}
		}
		
		return uuid_data;
	}
	
	public static String uuid_to_string(byte[] uuid_data)
	{
		String uuid_string = null;
		
		if (uuid_data != null && uuid_data.length >= DONGLE_UUID_LEN)
		{			
			uuid_string = uuid_to_string(uuid_data, 0, DONGLE_UUID_LEN);
		}
		
		return uuid_string;
	}
	
	/**
	 * Returns null unless length is 16; offset plus 16 must stay within the array, and each byte
	 * prints as lowercase two-digit hex.
	 */
	public static String uuid_to_string(byte[] uuid_data, int offset, int length)
	{
		String uuid_string = null;
		
		if (uuid_data != null && length == DONGLE_UUID_LEN)
		{
			StringBuilder s_builder = new StringBuilder();
			
			for (int i = 0; i < length; i++)
			{				
				s_builder.append(String.format("%02x", uuid_data[offset + i] & 0xFF));
			}
			
			uuid_string = s_builder.toString();
		}
		
		return uuid_string;
	}
}
