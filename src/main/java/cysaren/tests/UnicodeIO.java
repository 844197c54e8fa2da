/*
 * Times a round trip of random strings through DataOutputStream.writeUTF and
 * DataInputStream.readUTF on an in-memory buffer, checking that each string comes back unchanged
 * with no bytes left over. main builds the strings once, runs one untimed pass, then times the
 * requested number of passes. The class also holds standalone UTF encoders and decoders, in a
 * buffered form and a byte-at-a-time form, using a two-byte big-endian length prefix and one to
 * three bytes per char; run does not call them.
 */
package cysaren.tests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Random;

/**
 * Performance test for reading and writing of UTF strings.
 */
public class UnicodeIO {

    /**
     * Reused by every run; each pass resets it before writing.
     */
    private ByteArrayOutputStream baos;

    public static final int STRING_COUNT = 100;
    public static final int LOOP_COUNT = 100;

    private String[] strings;


    /**
     * Optional arguments are the loop count and then the string count; more than two raises an
     * Error.
     */
    public static void main(String[] args) throws IOException {
        int loopCount, stringCount;
        switch (args.length) {
        case 0:
            loopCount = LOOP_COUNT;
            stringCount = STRING_COUNT;
            break;
        case 1:
            loopCount = Integer.parseInt(args[0]);
            stringCount = STRING_COUNT;
            break;
        case 2:
            loopCount = Integer.parseInt(args[0]);
            stringCount = Integer.parseInt(args[1]);
            break;
        default:
            throw new Error("usage: UnicodeIO [#loops] [#strings]");
        }

        UnicodeIO test = new UnicodeIO(stringCount);
        // This first pass falls outside the timed loop.
        test.run();
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < loopCount; i++) {
            test.run();
        }
        long t = System.currentTimeMillis() - t0;
        System.out.println("" + t + " msec");
    }

    /**
     * size*4 is only the starting capacity; the stream grows if the encoded strings need more.
     */
    UnicodeIO(int stringCount) {
        strings = new String[stringCount];
        int size = 0;
        for (int i = 0; i < strings.length; i++) {
            strings[i] = makeRandomString();
            size += strings[i].length();
        }
        baos = new ByteArrayOutputStream(size*4);
    }

    void run() throws IOException {
        baos.reset();
        DataOutputStream out = new DataOutputStream(baos);
        for (int i = 0; i < strings.length; i++) {
            out.writeUTF(strings[i]);
        }
        // Closing flushes the data stream so toByteArray sees every byte.
        out.close();
        byte[] bytes = baos.toByteArray();
        DataInputStream in = new DataInputStream(
                                new ByteArrayInputStream(bytes));
        for (int i = 0; i < strings.length; i++) {
            String string = in.readUTF();
            if (!string.equals(strings[i])) {
                System.err.println("old length = " + strings[i].length());
                System.err.println("new length = " + string.length());
                for (int j = 0; j < string.length(); j++) {
                    System.err.println(
                        "  " + Integer.toHexString(strings[i].charAt(j)) + 
                        " " + Integer.toHexString(string.charAt(j)));
                }
                throw new Error("strings garbled");
            }
        }
        // The read must hit end of stream, which proves the strings used up exactly the bytes
        // written.
        try {
            in.readByte();
            throw new Error("data still waiting");
        } catch (EOFException e) {
        }
    }

    /**
     * Decodes in two passes over a buffered copy: the first checks lead bytes and counts chars,
     * and the second builds them. A lead byte below 0x80 takes one byte, 0xC0 to 0xDF two, and
     * 0xE0 to 0xEF three; 0x80 to 0xBF and 0xF0 and above are rejected.
     */
    public static final String readUTF(DataInput dataInput)
	throws IOException {

	int nbytes = dataInput.readUnsignedShort();
	byte []bytes = new byte[nbytes];
	dataInput.readFully(bytes);

	int first;

	// Calculate number of chars
	int nchars = 0;
	int i = 0;
	while (i < nbytes) {
	    first = bytes[i] & 0xff;
	    if (first < 0x80) {
		i += 1;
	    } else if (first < 0xc0) {
		throw new UTFDataFormatException();
	    } else if (first < 0xe0) {
		i += 2;
		// A sequence that runs past nbytes is rejected here, so the second pass never indexes
		// beyond the array.
		if (i > nbytes) {
		    throw new UTFDataFormatException();
		}
	    } else if (first < 0xf0) {
		i += 3;
		if (i > nbytes) {
		    throw new UTFDataFormatException();
		}
	    } else {
		throw new UTFDataFormatException();
	    }
	    nchars++;
	}

	// Convert bytes to chars
	char []chars = new char[nchars];
	int cindex = 0;
	int bindex = 0;
	while (cindex < nchars) {
	    first = bytes[bindex] & 0xff;
	    if (first < 0x80) {
		chars[cindex++] = (char)first;
		bindex += 1;
	    } else if (first < 0xe0) {
		int c2 = bytes[bindex+1] & 0xff;
		if ((c2 & 0xc0) != 0x80) {
		    throw new UTFDataFormatException();
		}
		chars[cindex++] = (char)(((first & 0x1f) << 6) |
					 ((c2 & 0x3f)));
		bindex += 2;
	    } else {
		int c2 = bytes[bindex+1] & 0xff;
		int c3 = bytes[bindex+2] & 0xff;
		if ((c2 & 0xc0) != 0x80 ||
		    (c3 & 0xc0) != 0x80) {
		    throw new UTFDataFormatException();
		}
		// E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
		chars[cindex++] = (char)(((first & 0x0f) << 12) |
					 ((c2 & 0x3f) << 6) |
					 ((c3 & 0x3f)));
		bindex += 3;
	    }
	}

	return new String (chars);
    }


     /**
       * Read from an input stream a string of characters encoded in 
       * UTF format. Return the string.
       * 
       * @param      dataInput   the input stream to read from.
       */
    public static final String readUTFSlowly(DataInput dataInput)
	throws IOException {

        int first;
	
	int nbytes = dataInput.readUnsignedShort();
	// Each char takes at least one byte, so nbytes slots are enough; only the first nchars go into
	// the result.
	char []chars = new char[nbytes];

	int nchars = 0;
	int i = 0;

	while (i < nbytes) {
	    // Reads straight from the stream in one pass, one byte per call.
	    first = dataInput.readUnsignedByte();
	    if (first < 0x80) {
		i += 1;
		chars[nchars++] = (char)first;
	    } else if (first < 0xc0) {
		throw new UTFDataFormatException();
	    } else if (first < 0xe0) {
		i += 2;
		if (i > nbytes) {
		    throw new UTFDataFormatException();
		}
		int c2 = dataInput.readUnsignedByte();
		if ((c2 & 0xc0) != 0x80) {
		    throw new UTFDataFormatException();
		}
		chars[nchars++] = (char)(((first & 0x1f) << 6) |
					 ((c2 & 0x3f)));
	    } else if (first < 0xf0) {
		i += 3;
		if (i > nbytes) {
		    throw new UTFDataFormatException();
		}
		int c2 = dataInput.readUnsignedByte();
		int c3 = dataInput.readUnsignedByte();
		if ((c2 & 0xc0) != 0x80 ||
		    (c3 & 0xc0) != 0x80) {
		    throw new UTFDataFormatException();
		}
		chars[nchars++] = (char)(((first & 0x0f) << 12) |
					 ((c2 & 0x3f) << 6) |
					 ((c3 & 0x3f)));
	    } else {
		throw new UTFDataFormatException();
	    } 
	}

	return new String (chars, 0, nchars);
    }

    /**
    * Write a String in UTF format to the specified
    * DataOutput.
    *
    * @param dataOutput destination to write to
    * @param string the string to write
    * @exception IOException if an I/O error occurs.
    */
    public static void writeUTF(DataOutput dataOutput, String string) 
	throws IOException {

	// Char 0 fails the first test and is counted and written as the two bytes C0 80, so encoded
	// data never holds a zero byte.
	int strlen = string.length();
	int utflen = 0;

	char c;
	for (int i = 0; i < strlen; i++) {
	    c = string.charAt(i);
	    if ((c > 0x0000) && (c <= 0x007F)) {
		utflen++;
	    } else if (c > 0x07FF) {
	        utflen += 3;
	    } else {
		utflen += 2;
	    }
	}
	
	// The length prefix is an unsigned 16-bit value, so longer encodings cannot be framed.
	if (utflen > 65535) {
	    throw new UTFDataFormatException();
	}

	byte []bytes = new byte[utflen+2];
	// Big-endian length: utflen 300 gives 0x01 then 0x2C.
	bytes[0] = (byte)(utflen >>> 8);
	bytes[1] = (byte)(utflen);
	int n = 2;

	for (int i = 0; i < strlen; i++) {
	    c = string.charAt(i);
	    if ((c > 0x0000) && (c <= 0x007F)) {
		bytes[n++] = (byte)c;
	    } else if (c > 0x07FF) {
	        bytes[n++] = (byte)(0xE0 | ((c >> 12) & 0xF));
                bytes[n++] = (byte)(0x80 | ((c >>  6) & 0x3F));
                bytes[n++] = (byte)(0x80 | ((c >>  0) & 0x3F));
	    } else {
		bytes[n++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
                bytes[n++] = (byte)(0x80 | ((c >>  0) & 0x3F));
	    }
	}

	// The prefix and the whole body go out in a single write call.
	dataOutput.write(bytes);
    }

    /**
    * Write a String in UTF format to the specified
    * DataOutput.
    *
    * @param dataOutput destination to write to
    * @param string the string to write
    * @exception IOException if an I/O error occurs.
    */
    public static void writeUTFSlowly(DataOutput dataOutput, String string) 
	throws IOException {

	int strlen = string.length();
	int utflen = 0;

	char c;
	for (int i = 0; i < strlen; i++) {
	    c = string.charAt(i);
	    if ((c > 0x0000) && (c <= 0x007F)) {
		utflen++;
	    } else if (c > 0x07FF) {
	        utflen += 3;
	    } else {
		utflen += 2;
	    }
	}
	
	if (utflen > 65535) {
	    throw new UTFDataFormatException();
	}

	// Same framing as writeUTF, but each byte is passed to write(int), which keeps only the low
	// eight bits.
	dataOutput.write((utflen >>> 8) & 0xFF);
        dataOutput.write((utflen >>> 0) & 0xFF);

	for (int i = 0; i < strlen; i++) {
	    c = string.charAt(i);
	    if ((c > 0x0000) && (c <= 0x007F)) {
		dataOutput.write(c);
	    } else if (c > 0x07FF) {
	        dataOutput.write(0xE0 | ((c >> 12) & 0xF));
                dataOutput.write(0x80 | ((c >>  6) & 0x3F));
                dataOutput.write(0x80 | ((c >>  0) & 0x3F));
	    } else {
		dataOutput.write(0xC0 | ((c >>  6) & 0x1F));
                dataOutput.write(0x80 | ((c >>  0) & 0x3F));
	    }
	}
    }

    /**
     * A fixed seed makes the string set the same on every run.
     */
    private static final Random random = new Random(43);

    private static String makeRandomString() {
        StringBuffer buffer = new StringBuffer();
        // Each loop continues with probability 0.99, so strings average about 99 chars and may be
        // empty.
        while (random.nextFloat() > .01) {
            int b1 = random.nextInt() & 0xff;
            int b2 = random.nextInt() & 0xff;
            // A product of two bytes ranges from 0 to 65025 and is 0 whenever either byte is 0, so
            // the strings include the char 0 and one-, two- and three-byte encodings.
            buffer.append((char)(b1*b2));
        }
        return buffer.toString();
    }

}
