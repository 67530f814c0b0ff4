/*
 * Parses a PSID or RSID music file held wholly in memory into header fields plus a payload byte
 * array with a resolved load address. Both load overloads collect every byte and hand them to
 * parse. It checks size and magic, reads big-endian header words at fixed offsets, and reads
 * version-gated extras only when the file is long enough. It then strips an embedded little-endian
 * load address when the header's is zero and clamps the song numbers so callers always see at
 * least one song. The remaining methods read or print this state, and loaded turns true only once
 * parse has finished.
 */
package jemu.system.c64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reader for SID music files (.SID format)
 * Supports PSID and RSID format versions 1-4
 */
public class SIDFile {

	// Header fields
	private String magicId;          // "PSID" or "RSID"
	private int version;             // Version 1-4
	private int dataOffset;          // Offset to binary data
	private int loadAddress;         // 0 = first 2 bytes are load address
	private int initAddress;         // Init routine address
	private int playAddress;         // Play routine address (0 = IRQ driven)
	private int songs;               // Number of songs
	private int startSong;           // Default start song
	private long speedFlags;         // 32-bit speed flags for each song
	private String title;            // Song title
	private String author;           // Song author
	private String released;         // Copyright/release info

	// Version 2+ fields
	private int flags;               // Flags field
	private int startPage;           // Start page for relocatable programs
	private int pageLength;          // Number of pages used
	private int secondSidAddress;    // Second SID address (version 3+)
	private int thirdSidAddress;     // Third SID address (version 4)

	// Parsed data
	private byte[] data;             // The actual music data
	/**
	 * Holds either the header load address or the two little-endian bytes at dataOffset;
	 * getLoadAddress returns this value, not loadAddress.
	 */
	private int actualLoadAddress;   // Resolved load address
	/**
	 * Set only on the last step of a successful parse.
	 */
	private boolean loaded = false;
	private boolean isRSID = false;  // RSID mode

	/**
	 * Load a SID file from a stream
	 */
	public void load(InputStream stream) throws Exception {
		// Read entire stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reading runs until end of stream, so a stream that never ends blocks here; this overload
		// does not close the stream.
		byte[] buffer = new byte[4096];
		int len;
		while ((len = stream.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		byte[] fileData = baos.toByteArray();

		parse(fileData);
	}

	/**
	 * Load a SID file from a file path
	 */
	public void load(String filename) throws Exception {
		FileInputStream fis = new FileInputStream(filename);
		// The finally block closes the file even when parse throws.
		try {
			load(fis);
		}
		finally {
			fis.close();
		}
	}

	/**
	 * Parse SID file data
	 */
	private void parse(byte[] fileData) throws Exception {
		// 0x76 is where the released field ends (0x56 + 32), so every fixed header offset read
		// below is in range.
		if (fileData.length < 0x76) {
			throw new Exception("SID file too small: " + fileData.length + " bytes");
		}

		// Parse header
		magicId = new String(fileData, 0, 4, "ISO-8859-1");

		// The comparison is case-sensitive; ISO-8859-1 maps each byte to one char, so the four
		// bytes always give four chars.
		if (!"PSID".equals(magicId) && !"RSID".equals(magicId)) {
			throw new Exception("Not a valid SID file (magic: " + magicId + ")");
		}
		isRSID = "RSID".equals(magicId);

		version = readBE16(fileData, 0x04);
		dataOffset = readBE16(fileData, 0x06);
		loadAddress = readBE16(fileData, 0x08);
		initAddress = readBE16(fileData, 0x0A);
		playAddress = readBE16(fileData, 0x0C);
		songs = readBE16(fileData, 0x0E);
		startSong = readBE16(fileData, 0x10);
		// Held in a long so bit 31 does not turn the value negative; isCIASpeed tests one bit per
		// song.
		speedFlags = readBE32(fileData, 0x12);

		// Each text field is 32 bytes, cut at the first zero byte.
		title = readString(fileData, 0x16, 32);
		author = readString(fileData, 0x36, 32);
		released = readString(fileData, 0x56, 32);

		// Version 2+ fields
		if (version >= 2 && fileData.length >= 0x7C) {
			// The length guard makes sure bytes 0x76..0x79 exist; otherwise flags, startPage and
			// pageLength keep their earlier values, which are 0 on a new object.
			flags = readBE16(fileData, 0x76);
			startPage = fileData[0x78] & 0xFF;
			pageLength = fileData[0x79] & 0xFF;
		}

		// Version 3+ fields
		if (version >= 3 && fileData.length >= 0x7E) {
			// Only the byte at 0x7A is used, shifted left by 4; e.g. 0x42 gives 0x420, which
			// printInfo adds to 0xD000 to show $D420.
			secondSidAddress = (version >= 3) ? ((fileData[0x7A] & 0xFF) << 4) : 0;
		}

		// Version 4 fields
		if (version >= 4 && fileData.length >= 0x80) {
			// The byte after the second address, shifted left by 4 the same way.
			thirdSidAddress = (fileData[0x7B] & 0xFF) << 4;
		}

		// Validate data offset
		if (dataOffset >= fileData.length) {
			// Only offsets at or past the end are rejected, so dataLength below is at least 1.
			throw new Exception("Invalid data offset: $" + String.format("%04X", dataOffset));
		}

		// Extract data
		int dataLength = fileData.length - dataOffset;
		// A zero header address means the payload begins with its own load address.
		if (loadAddress == 0) {
			// First two bytes are load address
			if (dataLength < 2) {
				throw new Exception("No load address in data");
			}
			// Low byte comes first: payload bytes 00 10 give 0x1000, and those two bytes are left
			// out of data.
			actualLoadAddress = (fileData[dataOffset] & 0xFF) |
					((fileData[dataOffset + 1] & 0xFF) << 8);
			data = new byte[dataLength - 2];
			System.arraycopy(fileData, dataOffset + 2, data, 0, data.length);
		}
		else {
			actualLoadAddress = loadAddress;
			data = new byte[dataLength];
			System.arraycopy(fileData, dataOffset, data, 0, data.length);
		}

		// Ensure at least 1 song
		if (songs < 1) {
			// songs is raised first so that the later cap cannot push startSong below 1; e.g.
			// songs 0 and startSong 5 end as 1 and 1.
			songs = 1;
		}
		if (startSong < 1) {
			startSong = 1;
		}
		if (startSong > songs) {
			startSong = songs;
		}

		loaded = true;
		// Every successful parse prints a summary to standard output.
		System.out.println("SID file loaded successfully:");
		printInfo();
	}

	/**
	 * Check if a song uses CIA timer
	 */
	public boolean isCIASpeed(int songNum) {
		// Songs below 1 use bit 0 and songs above 32 all share bit 31; e.g. song 3 tests bit 2,
		// mask 4.
		if (songNum < 1) {
			songNum = 1;
		}
		int bit = songNum - 1;
		if (bit > 31) {
			bit = 31;
		}
		return (speedFlags & (1L << bit)) != 0;
	}

	/**
	 * Get SID model from flags (0=unknown, 1=6581, 2=8580, 3=both)
	 */
	public int getSIDModel() {
		// Version 1 headers carry no flags word, so the model is reported as unknown.
		if (version < 2) {
			return 0;
		}
		// The model is bits 4-5 of flags; e.g. flags 0x0024 gives (0x24 >> 4) & 3 = 2.
		return (flags >> 4) & 0x03;
	}

	/**
	 * Get SID model as string
	 */
	public String getSIDModelString() {
		switch (getSIDModel()) {
			case 1: return "MOS 6581";
			case 2: return "MOS 8580";
			case 3: return "6581 / 8580";
			default: return "Unknown";
		}
	}

	/**
	 * Check if this is a MUS format tune
	 */
	public boolean isMUSFormat() {
		// Bit 0 of flags, checked only from version 2 on.
		return version >= 2 && (flags & 1) != 0;
	}

	/**
	 * Check if this is an IRQ-driven player (play address = 0)
	 */
	public boolean isIRQPlayer() {
		return playAddress == 0;
	}

	// Helper methods for reading big-endian values
	private static int readBE16(byte[] data, int offset) {
		// High byte first; the length checks in parse make sure offset+1 exists for every call.
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	private static long readBE32(byte[] data, int offset) {
		return ((long)(data[offset] & 0xFF) << 24) |
				((long)(data[offset + 1] & 0xFF) << 16) |
				((long)(data[offset + 2] & 0xFF) << 8) |
				(data[offset + 3] & 0xFF);
	}

	private static String readString(byte[] data, int offset, int maxLength) {
		int len = 0;
		// end is clamped to the array, so a field running past the data gives a shorter string
		// instead of an exception; the result is also trimmed.
		int end = Math.min(offset + maxLength, data.length);
		while (offset + len < end && data[offset + len] != 0) {
			len++;
		}
		try {
			return new String(data, offset, len, "ISO-8859-1").trim();
		}
		catch (Exception e) {
			return "";
		}
	}

	// Getters
	public boolean isLoaded() {
		return loaded;
	}

	public boolean isRSID() {
		return isRSID;
	}

	public boolean isPSID() {
		return !isRSID;
	}

	public String getMagicId() {
		return magicId;
	}

	public int getVersion() {
		return version;
	}

	public int getDataOffset() {
		return dataOffset;
	}

	public int getLoadAddress() {
		return actualLoadAddress;
	}

	public int getInitAddress() {
		return initAddress;
	}

	public int getPlayAddress() {
		return playAddress;
	}

	public int getSongs() {
		return songs;
	}

	public int getStartSong() {
		return startSong;
	}

	public long getSpeedFlags() {
		return speedFlags;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getReleased() {
		return released;
	}

	public int getFlags() {
		return flags;
	}

	public int getStartPage() {
		return startPage;
	}

	public int getPageLength() {
		return pageLength;
	}

	public int getSecondSidAddress() {
		return secondSidAddress;
	}

	public int getThirdSidAddress() {
		return thirdSidAddress;
	}

	public byte[] getData() {
		return data;
	}

	public int getDataLength() {
		// Returns 0 before any successful parse, while data is still null.
		return data != null ? data.length : 0;
	}

	public int getEndAddress() {
		// One past the last loaded byte; printInfo subtracts 1 to show the inclusive end.
		return actualLoadAddress + getDataLength();
	}

	/**
	 * Print file information to console
	 */
	public void printInfo() {
		System.out.println("  Format:       " + magicId + " v" + version);
		System.out.println("  Title:        " + title);
		System.out.println("  Author:       " + author);
		System.out.println("  Released:     " + released);
		System.out.println("  Songs:        " + songs + " (default: " + startSong + ")");
		System.out.println("  Load Address: $" + String.format("%04X", actualLoadAddress));
		System.out.println("  Init Address: $" + String.format("%04X", initAddress));
		System.out.println("  Play Address: $" + String.format("%04X", playAddress) +
				(playAddress == 0 ? " (IRQ)" : ""));
		System.out.println("  Data Size:    " + getDataLength() + " bytes " +
				"($" + String.format("%04X", actualLoadAddress) + "-$" +
				String.format("%04X", getEndAddress() - 1) + ")");
		System.out.println("  Speed Flags:  $" + String.format("%08X", speedFlags));
		// Model and flags lines are printed only for headers that have a flags word.
		if (version >= 2) {
			System.out.println("  SID Model:    " + getSIDModelString());
			System.out.println("  Flags:        $" + String.format("%04X", flags));
		}
		// A zero second address means no second chip, so nothing is printed.
		if (secondSidAddress != 0) {
			System.out.println("  2nd SID:      $" + String.format("%04X", 0xD000 + secondSidAddress));
		}
	}
}
