/*
 * Encodes a playable's kind as one hex digit and rebuilds playables from records that start with
 * that digit. persistType appends the PlayableType ordinal. createFromRecord decodes the digit
 * with charToByte and hands the two local kinds to LocalPlayableFactory, returning null for any
 * other kind.
 */
package com.rendador.playable;

import com.rendador.log.Logger;

public class PlayableFactory
{
	private static final Logger log = Logger.getRootLogger();

	static void persistType(Playable obj, StringBuilder buf)
	{
		// A null lookup means the exact class is not listed in PlayableType, and then nothing is
		// appended.
		final PlayableType c = PlayableType.get(obj.getClass());
		if (c != null)
			buf.append(hexdigits[c.ordinal()]);
		else 
			log.error("PlayableFactory.persistType: invalid type " + obj.getClass());
	}
	
	//0-9, a-f
	static final char[] hexdigits = {'0', '1', '2', '3', '4','5', '6', '7','8', '9','a', 'b', 'c', 'd', 'e','f' };
	
	public static Playable createFromRecord(String record)
	{
		PlayableType type = null;

		// An empty record throws here, outside the try.
		final char typeChar = record.charAt(0);
		try {
			// Both cases throw here and return null: an unknown character becomes (byte)255, i.e.
			// -1, and a digit past the eight constants, such as 'c' = 12, is out of range.
			type = PlayableType.values()[charToByte(typeChar)];
		}
		catch (Exception e) {
			if (typeChar != '>' && typeChar != '<' && Logger.shouldSelectivelyLog()) {
				log.error("PlayableFactory.createFromRecord: invalid type value " + typeChar, e);
			}
			return null; 
		}

		Playable obj = null;
		switch(type) {
		case LOCAL_AUDIO: 
		case LOCAL_REC: 
			obj = LocalPlayableFactory.getInstance().restoreFromRecord(record);
			break;
		default:
			break;
		}
		
		return obj;
	}
	
	static byte charToByte(final char c)
	{
		int val = 255;
		if (c >= '0' && c <= '9')
			val = c - '0';
		else if (c >= 'a' && c <= 'f')
			val = c + 10 - ('a');
		else 
			log.error("PlayableFactory.charToByte: invalid char: " + c);

		return (byte)val;
	}
}
