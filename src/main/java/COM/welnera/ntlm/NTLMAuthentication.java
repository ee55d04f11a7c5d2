/*
 * Builds and reads the messages of the NTLM challenge-response handshake used for HTTP
 * authentication, exchanged as Base64 strings. getResponseFor is the entry point: with no server
 * message it builds a Type1 (negotiate) message; otherwise Message2parser pulls the flags, the
 * 8-byte server challenge and the target information out of the server's Type2 message, and
 * getType3Message answers with LM/NTLM or LMv2/NTLMv2 responses. Both builders write into one
 * instance buffer (currentResponse with currentPosition), which prepareResponse sizes and resets
 * before each message. Concurrent calls on one instance would interleave writes into that shared
 * buffer.
 */
package COM.welnera.ntlm;

import com.mercury.infra.utils.logger.Log;
import com.mercury.infra.utils.logger.LogFactory;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.httpclient.HttpConstants;
import org.apache.commons.httpclient.util.Base64;

//CHECKSTYLE:OFF
public class NTLMAuthentication {
	/**
	 * Every string that goes into a message through getBytes is encoded with this charset,
	 * including the "NTLMSSP" signature and the names.
	 */
	private static final String DEFAULT_CHARSET = "ASCII";

	/**
	 * These strings are the keys of flagToMask. Because that map is a TreeMap ordered by the key
	 * text, the debug dump in Message2parser lists the flags in the order of their leading
	 * characters, 1 to 9 and then A to F.
	 */
	public static final String NEG_UNICODE = "1 Negotiate Unicode";

	public static final String NEG_OEM = "2 Negotiate OEM";

	public static final String REQ_TARG = "3 Request Target";

	public static final String NEG_NTLM = "4 Negotiate NTLM";

	public static final String NEG_LOCAL = "5 Negotiate Local Call";

	public static final String NEG_ALWAYS_SIGN = "6 Negotiate Always Sign";

	public static final String TARGET_TYPE_DOMAIN = "7 Target Type Domain";

	public static final String TARGET_TYPE_SERVER = "8 Target Type Server";

	public static final String TARGET_TYPE_SHARE = "9 Target Type Share";

	public static final String NEGOTIATE_NTLM2_KEY = "A Negotiate NTLM2 Key";

	public static final String NEGOTIATE_TARGET_INFO = "B Negotiate Target Info";

	public static final String NEGOTIATE_128 = "C Negotiate 128";

	public static final String NEGOTIATE_56 = "D Negotiate 56";

	public static final String NEG_DOMAIN = "E Negotiate Workstation Supplied "; 
	public static final String NEG_WORKSTATION = "F Negotiate Domain Supplied ";
	
	public static Log logger = LogFactory.getEasyLog(NTLMAuthentication.class);

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Gives eight fresh random bytes for each Type3 message. The same bytes go into both the LMv2
	 * response and the NTLMv2 blob.
	 */
	private static byte[] createClientChallenge() {
		byte[] clientChallenge = new byte[8];
		RANDOM.nextBytes(clientChallenge);
		return clientChallenge;
	}

	// Type2 Message
	// parses incoming Type2 Messages from the server
	// ==============================================================================
	public static class Message2parser {
		
		
		/**
		 * Message2parser reads every field once in its constructor and keeps the results for
		 * getType3Message to read. isUNICODE and isNTLMV2 mirror two of the server's flags.
		 */
		private boolean isUNICODE = false;
		private boolean isNTLMV2 = false;
		/**
		 * Holds the 32-bit flags read little-endian from bytes 20 to 23 of the Type2 message.
		 */
		private long Flags = 0;
		private byte[] TargetInformation = null;
		private byte[] Challenge = null;
		
		
		/**
		 * Uses the platform default charset for the conversion. No random value is generated here.
		 */
		public byte[] getClientChallenge(String random) {
			return random.getBytes();
		}
		
		public byte[] getChallenge() {
			return Challenge;
		}
		
		public byte[] getTargetInformation() {
			return TargetInformation;
		}
		
		public boolean isUNICODE() {
			return isUNICODE;
		}
		
		public void setUNICODE(boolean value) {
			this.isUNICODE = value;
		}
		
		/**
		 * The Base64 text is decoded before parsing. A message shorter than 48 bytes makes the
		 * fixed-offset reads in the private constructor throw ArrayIndexOutOfBoundsException.
		 */
		public Message2parser(String encodedString) {
			this(Base64.decode(encodedString.getBytes()));
		}
		
		private Message2parser(byte[] bytes) {
			if(logger.isDebugEnabled())
				logger.debug("Type2 Message from server: " + bytes);
			this.Flags = getFlags(bytes);

			if(logger.isDebugEnabled()) {
				Set keys = flagToMask.keySet();
				logger.debug("Type2 flags recieved from server:\n");
				for (Iterator i=keys.iterator(); i.hasNext(); ) {
					String key = (String)i.next();
					logger.debug(key + "= " + isFlagSet(key, Flags));
				}
			}
			
			// getType3Message reads isNTLMV2 directly to choose between the LM/NTLM and
			// LMv2/NTLMv2 answers.
			if(isFlagSet(NEG_UNICODE, getFlags(bytes))) {
				setUNICODE(true);
			}
			
			if(isFlagSet(NEGOTIATE_NTLM2_KEY, getFlags(bytes))) {
				isNTLMV2 = true;
			}
			
			// The server challenge sits at bytes 24 to 31. It is later used as the DES plaintext
			// or as the HMAC prefix.
			this.Challenge = getNonce(bytes);
			// The target-information security buffer header starts at byte 40. Its constructor
			// throws IllegalArgumentException before any data is copied if the length and
			// allocated space differ or the data would run past the message.
			this.targetInfoHeader = getSecurityBufferHeader("Type2 Target Information Security Data", bytes, 40);
			// Takes the bytes that the header describes; no target information gives an empty array.
			this.TargetInformation = getField("Type2 Target Information Data", bytes, (int) targetInfoHeader.offset, (int) (targetInfoHeader.offset + targetInfoHeader.length));
			
		}
		
		private byte[] getField(String iden, byte[] buf, int start, int end) {
			return getField(iden, buf, start, end, false);
		}
		
		/**
		 * Returns the same bytes whether or not Unicode applies. The Unicode case only adds a
		 * UTF-16LE debug rendering, and it yields null only if that decoding raises
		 * UnsupportedEncodingException.
		 */
		private byte[] getField(String iden, byte[] buf, int start, int end, boolean forceUNICODE) {
			byte[] field = getField(buf, start, end);
			if (!forceUNICODE && !isFlagSet(NEG_UNICODE, getFlags(buf))) {
				return field;
			}
			
			try {
				// UNICODE for sure
				logger.debug("field: " + new String(field, "UTF-16LE"));
				return field;
			}
			catch(java.io.UnsupportedEncodingException uee) {
				logger.debug("Exception while trying to getField in " + iden + " " + uee, uee);
				return null;
			}
			
		
			
		}
		
		/**
		 * Requires 0 <= start <= end <= buf.length. Otherwise array creation or System.arraycopy
		 * throws.
		 */
		private byte[] getField(byte[] buf, int start, int end) {
			byte[] field = new byte[end-start];
			System.arraycopy(buf, start, field, 0, field.length);
			return field;
		}
		
		/**
		 * Packs at most eight bytes most-significant first. With reverse set, the input is read
		 * little-endian: bytes 01 02 00 00 become 00 00 02 01, giving 0x0201 = 513.
		 */
		private long getFieldAsLong(byte[] buf, int start, int end, boolean reverse) {
			byte[] field = new byte[end-start];
			long val = 0;
			System.arraycopy(buf, start, field, 0, field.length);
			if (reverse) field = reverseBytes(field);
			for (int i=0; i < field.length; i++) {
				val = val << 8;
				val |= field[i] & 0xFF;
			}
			return val;
		}
		
		private byte[] reverseBytes(byte[] bytes) {
			byte[] reversed = new byte[bytes.length];
			int j = 0;
			for (int i=reversed.length-1; i >= 0; i--) {
				reversed[j] = bytes[i];
				j++;
			}
			return reversed;
		}
		
		/**
		 * Splits each byte into its upper and lower four bits and appends getHex of each, upper
		 * first.
		 */
		private String getFieldAsHex(String iden, byte[] buf, int start, int end) {
			byte[] field = getField(buf, start, end);
			String newHex = "";
			for(int i = 0; i < field.length; i++) {
				byte b = field[i];
				byte upper = (byte) ((b & 0xF0) >> 4);
				byte lower = (byte) (b & 0x0F);
				newHex += getHex(upper);
				newHex += getHex(lower);
			}
			return newHex;

		}
		
		private String getHex(byte b) {
			String retval = "";
			
			if (b < 9) {
				retval += b;
			}
			else {
				retval += (byte) ('A' + (b-9));
			}
			
			return retval;
		}
		
		private long getFlags(byte[] buf) {
			return getFieldAsLong(buf, 20, 24, true);
		}
		
		/**
		 * Looks the mask up by key. A key missing from flagToMask gives a null Long and a
		 * NullPointerException on unboxing.
		 */
		private boolean isFlagSet(String flag, long flags) {
			return ((flags & ((Long)flagToMask.get(flag)).longValue()) > 0);
		}
		
		// ========================================================================
		// NONCE	
		private byte[] getNonce(byte[] buf) {
			// Needs a message of at least 32 bytes. The debug line renders the raw challenge bytes
			// in the default charset.
			byte[] nonce = new byte[8];
			for(int i=0; i<8;i++) {
				nonce[i] = buf[i+24];
			}
			logger.debug(new String(nonce));
			return nonce;
		}
		
		// secuirity buffers
		private class SecurityBufferHeader {
			/**
			 * Values are unsigned because getFieldAsLong masks each byte. offset + length is
			 * summed as long, so a 4-byte offset near 2^32 cannot wrap before the bounds check.
			 */
			public long length;
			public long allocatedSpace;
			public long offset;
			
			/**
			 * Reads an 8-byte security buffer: a 2-byte length, a 2-byte allocated space and a
			 * 4-byte offset, all little-endian. Throws IllegalArgumentException when the allocated
			 * space differs from the length, or when the buffer runs past the end of the message.
			 */
			public SecurityBufferHeader(byte[] message2, int start) {
				byte[] temp = getField(message2, start, start+8);
				length = getFieldAsLong(temp, 0, 2, true);
				allocatedSpace = getFieldAsLong(temp, 2, 4, true);
				offset = getFieldAsLong(temp, 4, 8, true);
				if (allocatedSpace != length || offset + length > message2.length) {
					throw new java.lang.IllegalArgumentException();
				}
			}
		}
		
		/**
		 * Set once by the constructor. It is needed only to locate the target-information bytes.
		 */
		private SecurityBufferHeader targetInfoHeader = null;
		
		/**
		 * Same as constructing the header directly, plus debug logging of its three values.
		 */
		private SecurityBufferHeader getSecurityBufferHeader(String iden, byte[] buf, int offset) {
			SecurityBufferHeader sbh = new SecurityBufferHeader(buf, offset);
			if(logger.isDebugEnabled()) {
				logger.debug(iden + " length: " + sbh.length);
				logger.debug(iden + " allocatedSpace: " + sbh.allocatedSpace);
				logger.debug(iden + " offset: " + sbh.offset);		
			}
			return sbh;
		}
		//	=======================================================

		
		
		
		
		static private Map flagToMask = new TreeMap();
		static { 
			// The masks are in the numeric order of the 32-bit flag word. isFlagSet ANDs them with
			// Flags.
			flagToMask.put(NEG_UNICODE, new Long(0x00000001));
			flagToMask.put(NEG_OEM, new Long(0x00000002));
			flagToMask.put(REQ_TARG, new Long(0x00000004));
			flagToMask.put(NEG_NTLM, new Long(0x00000200));
			flagToMask.put(NEG_DOMAIN, new Long(0x00001000));
			flagToMask.put(NEG_WORKSTATION, new Long(0x00002000));
			flagToMask.put(NEG_LOCAL, new Long(0x00004000));
			flagToMask.put(NEG_ALWAYS_SIGN, new Long(0x00008000));
			flagToMask.put(TARGET_TYPE_DOMAIN, new Long(0x00010000));
			flagToMask.put(TARGET_TYPE_SERVER, new Long(0x00020000));
			flagToMask.put(TARGET_TYPE_SHARE, new Long(0x00040000));
			flagToMask.put(NEGOTIATE_NTLM2_KEY, new Long(0x00080000));
			flagToMask.put(NEGOTIATE_TARGET_INFO, new Long(0x00800000));
			flagToMask.put(NEGOTIATE_128, new Long(0x20000000));
			// The int literal 0x80000000 is negative, so the Long is sign-extended. Flags never
			// exceeds 32 bits, though, so the AND still yields 0x80000000, which is positive when
			// that bit is set.
			flagToMask.put(NEGOTIATE_56, new Long(0x80000000));
		}
	}
	// =======================================================
	
	
	
	
	
	
	
	

	// Type3 Message
	// is built by getType3Message
	//	==============================================================================
	private byte[] currentResponse;

	/**
	 * Index of the next byte to write in currentResponse. addByte and addBytes advance it, and
	 * getResponse uses it as the message length.
	 */
	private int currentPosition = 0;

	/**
	 * No bounds check beyond the array's own, so the length given to prepareResponse must cover
	 * every write of the message.
	 */
	private void addByte(byte value) {
		currentResponse[currentPosition] = value;
		currentPosition++;
	}

	private void addBytes(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			currentResponse[currentPosition] = bytes[i];
			currentPosition++;
		}
	}

	/**
	 * Must run before the first addByte or addBytes of each message. It also discards any earlier
	 * message.
	 */
	private void prepareResponse(int length) {
		currentResponse = new byte[length];
		currentPosition = 0;
	}

	// Security Buffers
	private byte[] createSecurityBufferHeader(String iden, int offset,
			int addLength, byte[]... buffers) {
		// Builds an 8-byte security buffer header: 2-byte length, the same value again as
		// allocated space, then the offset in 2 bytes followed by two zero bytes, all
		// little-endian. Lengths and offsets must therefore fit in 16 bits.
		byte[] securityBufferHeader = null;
		byte[] lengthBytes = null;
		byte[] offsetBytes = null;
		// With one buffer, the header describes it at offset + addLength. With two, it describes
		// the second buffer, placed right after the first, so its offset adds buffers[0].length.
		if (buffers.length == 1) {
			lengthBytes = convertShort(buffers[0].length);
			offsetBytes = convertShort(offset + addLength);
			securityBufferHeader = new byte[8];
			securityBufferHeader[0] = lengthBytes[0];
			if(logger.isDebugEnabled())
				logger.debug(iden + " length: " + securityBufferHeader[0]);
			securityBufferHeader[1] = lengthBytes[1];
			securityBufferHeader[2] = lengthBytes[0];
			if(logger.isDebugEnabled())
				logger.debug(iden + " allocated space: " + securityBufferHeader[2]);
			securityBufferHeader[3] = lengthBytes[1];
			securityBufferHeader[4] = offsetBytes[0];
			if(logger.isDebugEnabled())
				logger.debug(iden + " offset: " + securityBufferHeader[4]);		
			securityBufferHeader[5] = offsetBytes[1];
			securityBufferHeader[6] = (byte) 0;
			securityBufferHeader[7] = (byte) 0;
		} else {
			lengthBytes = convertShort(buffers[1].length);
			offsetBytes = convertShort(offset + addLength	+ buffers[0].length);
			securityBufferHeader = new byte[8];
			securityBufferHeader[0] = lengthBytes[0];
			if(logger.isDebugEnabled())
				logger.debug(iden + " length: " + securityBufferHeader[0]);
			securityBufferHeader[1] = lengthBytes[1];
			securityBufferHeader[2] = lengthBytes[0];
			if(logger.isDebugEnabled())
				logger.debug(iden + " allocated space: " + securityBufferHeader[0]);
			securityBufferHeader[3] = lengthBytes[1];
			securityBufferHeader[4] = offsetBytes[0];
			if(logger.isDebugEnabled())
				logger.debug(iden + " offset: " + securityBufferHeader[4]);		
			securityBufferHeader[5] = offsetBytes[1];
			securityBufferHeader[6] = (byte) 0;
			securityBufferHeader[7] = (byte) 0;
		}
		if(logger.isDebugEnabled())
			logger.debug("securityBufferHeader:" + new String(securityBufferHeader));
		return securityBufferHeader;

	}
	
	/**
	 * Lays out a 64-byte fixed part: signature and type (12 bytes), five 8-byte security buffer
	 * headers, an 8-byte zero block and 4 flag bytes. After that come the domain, user, host, LM
	 * response and NT response data, in that order.
	 */
	public String getType3Message(String user, String password, String host,
			String domain, Message2parser m2p) throws Exception {	

		byte[] userBytes = null;
		byte[] hostBytes = null;
		byte[] domainBytes = null;

		// Each name is uppercased and turned into UTF-16LE bytes. Those bytes are then read back
		// as a String in the default charset and re-encoded as ASCII by getBytes. For ASCII names
		// under a default charset such as UTF-8, "AB" becomes 41 00 42 00, four bytes long,
		// matching the String's length.
		String upperUser = user.toUpperCase();
		user = new String(upperUser.getBytes("UTF-16LE"));
		String upperDomain = domain.toUpperCase();
		domain = new String(upperDomain.getBytes("UTF-16LE"));
		String upperHost = host.toUpperCase();
		host = new String(upperHost.getBytes("UTF-16LE"));

		userBytes = getBytes(user);
		hostBytes = getBytes(host);
		domainBytes = getBytes(domain);

		byte[] ntRespBytes = new byte[0];
		byte[] lmRespBytes = new byte[0];
		byte[] challenge = m2p.getChallenge(); 
		byte[] clientChallenge = createClientChallenge();

		// The choice follows the server's Type2 flags, not the isNTLM2 argument of the Type1
		// message.
		if (m2p.isNTLMV2) {

			lmRespBytes = getLMv2Response(domain, user, password, challenge,
					clientChallenge);
			// The LMv2 response is 24 bytes: a 16-byte HMAC followed by the 8-byte client
			// challenge. It is placed after the 64-byte fixed part and the three names.
			byte[] lmHeader = createSecurityBufferHeader("LMV2Header", 64,
					domainBytes.length + userBytes.length + hostBytes.length,
					lmRespBytes);

			ntRespBytes = getNTLMv2Response(domain, user, password, m2p.getTargetInformation(),
					challenge, clientChallenge);
			// Passing both responses places the NTLMv2 data right after the LMv2 data.
			byte[] ntlmHeader = createSecurityBufferHeader("NTLMV2Header", 64,
					domainBytes.length + userBytes.length + hostBytes.length,
					lmRespBytes, ntRespBytes);

			// Sized exactly, so getResponse encodes the whole buffer.
			prepareResponse(64 + domainBytes.length + userBytes.length
					+ hostBytes.length + lmRespBytes.length
					+ ntRespBytes.length);
			// Signature "NTLMSSP" plus a zero byte, then message type 3 as a 4-byte little-endian
			// value.
			addBytes(getBytes("NTLMSSP"));
			addByte((byte) 0x00);
			addByte((byte) 0x03);
			addByte((byte) 0x00);
			addByte((byte) 0x00);
			addByte((byte) 0x00);
			addBytes(lmHeader);
			addBytes(ntlmHeader);

		} else {

			// Without NTLM2, both answers are 24-byte DES responses, computed from the LM hash and
			// the NT hash respectively.
			lmRespBytes = getLMResponse(password, challenge);
			byte[] lmHeader = createSecurityBufferHeader("LMHeader", 64,
					domainBytes.length + userBytes.length + hostBytes.length,
					lmRespBytes);

			ntRespBytes = getNTLMResponse(password, challenge);
			byte[] ntlmHeader = createSecurityBufferHeader("NTLMHeader", 64,
					domainBytes.length + userBytes.length + hostBytes.length,
					lmRespBytes, ntRespBytes);

			prepareResponse(64 + domainBytes.length + userBytes.length
					+ hostBytes.length + lmRespBytes.length + ntRespBytes.length);
			addBytes(getBytes("NTLMSSP"));
			addByte((byte) 0x00);
			addByte((byte) 0x03);
			addByte((byte) 0x00);
			addByte((byte) 0x00);
			addByte((byte) 0x00);
			addBytes(lmHeader);
			addBytes(ntlmHeader);

		}
		
		// The domain data comes first at offset 64, so its header adds nothing.
		byte[] header = createSecurityBufferHeader("domain name", 64, 0,
				domainBytes);
		addBytes(header);
		// The user offset adds the domain String's length. For the names traced above, that equals
		// domainBytes.length.
		header = createSecurityBufferHeader("user name", 64, domain
				.length(), userBytes);
		addBytes(header);
		header = createSecurityBufferHeader("workstation name", 64, domain
				.length()
				+ user.length(), hostBytes);
		addBytes(header);

		// Fills bytes 52 to 59 of the fixed part with zeros.
		addBytes(new byte[] {0, 0, 0, 0, 0, 0, 0, 0});
		
		// Flag bytes 60 to 63, read little-endian, are 0x00880205. Under flagToMask that is
		// NEG_UNICODE, REQ_TARG, NEG_NTLM, NEGOTIATE_NTLM2_KEY and NEGOTIATE_TARGET_INFO.
		addByte((byte) 5);
		addByte((byte) 2);
		addByte((byte) -120);
		addByte((byte) 0);
		addBytes(domainBytes);
		addBytes(userBytes);
		addBytes(hostBytes);
		
		// This order must match the offsets given to the headers above.
		addBytes(lmRespBytes);
		addBytes(ntRespBytes);
		String encodedMessage = getResponse();
		if (logger.isDebugEnabled()) {
			byte[] decodedMessage = Base64.decode(encodedMessage.getBytes());
			logger.debug("Type3 message base 64: " + encodedMessage);
			logger.debug("Type3 message decoded: " + new String(decodedMessage));
		}
		return encodedMessage;
	}
	//	=======================================================
	
	
	

	
	// Type1 Message
	//	==============================================================================
	public String getType1Message(String host, String domain, boolean isNTLM2) {

		// Unlike the Type3 names, host and domain are uppercased and sent as single-byte ASCII,
		// not UTF-16LE. The fixed part is 32 bytes: signature and type (12), flags (4), and two
		// 8-byte headers.
		byte[] hostBytes = null;
		byte[] domainBytes = null;
		String upperHost = host.toUpperCase();
		String upperDomain = domain.toUpperCase();
		hostBytes = getBytes(upperHost);
		domainBytes = getBytes(upperDomain);
		prepareResponse(32 + hostBytes.length + domainBytes.length);
		addBytes(getBytes("NTLMSSP"));
		addByte((byte) 0x00);
		addByte((byte) 0x01);
		addByte((byte) 0x00);
		addByte((byte) 0x00);
		addByte((byte) 0x00);
		// The flags read little-endian are 0x00003205, or 0x00083205 with isNTLM2. Under
		// flagToMask these are NEG_UNICODE, REQ_TARG, NEG_NTLM, NEG_DOMAIN and NEG_WORKSTATION,
		// plus NEGOTIATE_NTLM2_KEY in the second case.
		addByte((byte) 0x05);
		addByte((byte) 0x32);
		if (isNTLM2)
			addByte((byte) 0x08);
		else 
			addByte((byte) 0x00);
		addByte((byte) 0x00);
		// The host data is written first at offset 32, so the domain data starts after it.
		byte[] header = createSecurityBufferHeader("domain name", 32, hostBytes.length,
				domainBytes);
		addBytes(header);
		header = createSecurityBufferHeader("workstation name", 32, 0,
				hostBytes);
		addBytes(header);
		addBytes(hostBytes);
		addBytes(domainBytes);
		String encodedMessage = getResponse();
		if (logger.isDebugEnabled()) {
			byte[] decodedMessage = Base64.decode(encodedMessage.getBytes());
			logger.debug("Type1 message base 64: " + encodedMessage);
			logger.debug("Type1 message decoded: " + new String(decodedMessage));
		}
		return encodedMessage;
	}
	//	=======================================================
	
	
	
	
	
	
	
	
	// useful things
	//	==============================================================================
	private byte[] convertShort(int i) {
		// Writes i as a little-endian 16-bit value by padding its hex form to four digits. 300
		// becomes "012c", giving bytes 0x2c and 0x01. Expects 0 to 65535.
		byte[] bytes = new byte[2];
		String str = Integer.toString(i, 16);
		while (str.length() < 4)
			str = "0" + str;
		String lower = str.substring(2, 4);
		String higher = str.substring(0, 2);
		bytes[0] = (byte) Integer.parseInt(lower, 16);
		bytes[1] = (byte) Integer.parseInt(higher, 16);
		return bytes;
	}

	/**
	 * Fails fast on null with IllegalArgumentException.
	 */
	private byte[] getBytes(String s) {
		if (s == null) {
			throw new IllegalArgumentException(
					"Parameter in getBytes(String s) may not be null");
		}

		try {
			return s.getBytes(DEFAULT_CHARSET);
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("NTLM requires ASCII support");
		}
	}

	/**
	 * Gets the encoded response message from current state.
	 * 
	 * @return The encoded message.
	 */
	private String getResponse() {
		// Encodes only the currentPosition bytes written so far, so a buffer sized larger than the
		// message yields no trailing zeros.
		byte[] returnResponse = null;
		if (currentResponse.length > currentPosition) {
			returnResponse = new byte[currentPosition];
			for (int i = 0; i < currentPosition; i++) {
				returnResponse[i] = currentResponse[i];
			}
		} else {
			returnResponse = currentResponse;
		}
		return HttpConstants.getString(Base64.encode(returnResponse));
	}
	//	=======================================================
	
	
	
	
	
	// password digests
	public byte[] getLMResponse(String password, byte[] challenge)
	throws Exception {

		// Both the LM and NTLM responses run the same three-key DES step in lmResponse and differ
		// only in the 16-byte hash used as key material.
		byte[] lmHash = lmHash(password);
		return lmResponse(lmHash, challenge);
	}

	public byte[] getNTLMResponse(String password, byte[] challenge)
	throws Exception {

		byte[] ntlmHash = ntlmHash(password);
		return lmResponse(ntlmHash, challenge);
	}

	public byte[] getNTLMv2Response(String domain, // case-insensitive
			String user, // case-insensitive
			String password, byte[] targetInfo, byte[] serverChallenge,
			byte[] clientChallenge) throws Exception {

		// The NTLMv2 response is the 16-byte HMAC followed by the blob, 48 bytes plus the target
		// information length. targetInfo must be non-null.
		byte[] ntlmv2Hash = ntlmv2Hash(domain, user, password);
		byte[] blob = createBlob(targetInfo, clientChallenge);
		return lmv2Response(ntlmv2Hash, blob, serverChallenge);
	}

	public byte[] getLMv2Response(String domain, String user,
			String password, byte[] serverChallenge, byte[] clientChallenge)
	throws Exception {

		// Uses the client challenge in place of a blob, giving 16 + 8 = 24 bytes.
		byte[] ntlmv2Hash = ntlmv2Hash(domain, user, password);
		return lmv2Response(ntlmv2Hash, clientChallenge, serverChallenge);
	}

	public byte[] getNTLM2SessionResponse(String password,
			byte[] serverChallenge, byte[] clientChallenge) throws Exception {

		// MD5 of the server challenge followed by the client challenge, cut to its first 8 bytes,
		// replaces the server challenge in the DES response.
		byte[] ntlmHash = ntlmHash(password);

		MessageDigest md5 = MessageDigest.getInstance("MD5");

		md5.update(serverChallenge);
		md5.update(clientChallenge);
		byte[] digest = md5.digest();

		byte[] sessionHash = new byte[8];
		System.arraycopy(digest, 0, sessionHash, 0, 8);

		return lmResponse(ntlmHash, sessionHash);
	}

	private byte[] lmHash(String password) throws Exception {

		// The password is uppercased and encoded as US-ASCII, which replaces unmappable characters
		// with '?'. It is then cut or zero-padded to 14 bytes, and each 7-byte half becomes one
		// DES key.
		byte[] oemPassword = password.toUpperCase().getBytes("US-ASCII");
		int length = Math.min(oemPassword.length, 14);
		byte[] keyBytes = new byte[14];
		System.arraycopy(oemPassword, 0, keyBytes, 0, length);

		Key lowKey = createDESKey(keyBytes, 0);
		Key highKey = createDESKey(keyBytes, 7);

		// Both halves encrypt this 8-byte ASCII plaintext. The two 8-byte results are joined into
		// the 16-byte hash.
		byte[] magicConstant = "KGS!@#$%".getBytes("US-ASCII");

		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, lowKey);
		byte[] lowHash = des.doFinal(magicConstant);

		des.init(Cipher.ENCRYPT_MODE, highKey);
		byte[] highHash = des.doFinal(magicConstant);

		byte[] lmHash = new byte[16];
		System.arraycopy(lowHash, 0, lmHash, 0, 8);
		System.arraycopy(highHash, 0, lmHash, 8, 8);

		return lmHash;
	}

	private byte[] ntlmHash(String password) throws Exception {
		// UnicodeLittleUnmarked is UTF-16LE without a byte order mark, so "ab" gives four bytes.
		byte[] unicodePassword = password.getBytes("UnicodeLittleUnmarked");
		return MD4.mdfour(unicodePassword);
	}

	private byte[] ntlmv2Hash(String domain, String user, String password)
	throws Exception {

		// hmacMD5 takes the data first and the key second. Here the NT hash keys an HMAC over the
		// uppercased user followed by the uppercased domain, in default-charset bytes.
		byte[] ntlmHash = ntlmHash(password);
		return hmacMD5((user.toUpperCase() + domain.toUpperCase()).getBytes(),
				ntlmHash);
	}

	private byte[] lmResponse(byte[] hash, byte[] challenge) throws Exception {

		// The 16-byte hash is zero-padded to 21 bytes and cut into three 7-byte DES keys. Each key
		// encrypts the challenge, which must be 8 bytes for NoPadding, and the three results form
		// 24 bytes.
		byte[] keyBytes = new byte[21];
		System.arraycopy(hash, 0, keyBytes, 0, 16);

		Key lowKey = createDESKey(keyBytes, 0);
		Key middleKey = createDESKey(keyBytes, 7);
		Key highKey = createDESKey(keyBytes, 14);

		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, lowKey);
		byte[] lowResponse = des.doFinal(challenge);

		des.init(Cipher.ENCRYPT_MODE, middleKey);
		byte[] middleResponse = des.doFinal(challenge);

		des.init(Cipher.ENCRYPT_MODE, highKey);
		byte[] highResponse = des.doFinal(challenge);

		byte[] lmResponse = new byte[24];
		System.arraycopy(lowResponse, 0, lmResponse, 0, 8);
		System.arraycopy(middleResponse, 0, lmResponse, 8, 8);
		System.arraycopy(highResponse, 0, lmResponse, 16, 8);

		return lmResponse;
	}

	private byte[] lmv2Response(byte[] hash, byte[] clientData,
			byte[] challenge) throws Exception {

		// The HMAC input is the server challenge followed by clientData. The output is the 16-byte
		// MAC with clientData appended unchanged.
		byte[] data = new byte[challenge.length + clientData.length];
		System.arraycopy(challenge, 0, data, 0, challenge.length);
		System.arraycopy(clientData, 0, data, challenge.length, clientData.length);

		byte[] mac = hmacMD5(data, hash);
		byte[] lmv2Response = new byte[mac.length + clientData.length];
		System.arraycopy(mac, 0, lmv2Response, 0, mac.length);
		System.arraycopy(clientData, 0, lmv2Response, mac.length,
				clientData.length);
		return lmv2Response;
	}

	private byte[] createBlob(byte[] targetInfo, byte[] challenge) {

		// Blob layout: 4-byte signature, 4 zero bytes, 8-byte timestamp, 8-byte client challenge,
		// 4 zero bytes, target information, 4 zero bytes. That is 32 bytes plus the target
		// information.
		byte[] blobSignature = new byte[] { (byte) 0x01, (byte) 0x01,
				(byte) 0x00, (byte) 0x00 };
		byte[] reserved = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00 };
		byte[] unknown1 = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00 };
		byte[] unknown2 = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00 };

		// Windows FILETIME: 100 ns ticks since 1601-01-01, little-endian.
		// WARNING: 8 bytes has to be wide enough to hold the value.
		long currentTime = System.currentTimeMillis();
		currentTime = (currentTime + 11644473600000l) * 10000;

		// Writes the low byte first, then shifts right eight bits each step, giving little-endian
		// order.
		byte[] time = new byte[8];
		for (int i = 0; i < 8; i++) {
			time[i] = (byte) currentTime;
			currentTime = currentTime >>> 8;
		}

		byte[] blob = new byte[blobSignature.length + reserved.length
				+ time.length + challenge.length + unknown1.length
				+ targetInfo.length + unknown2.length];
		int offset = 0;

		System.arraycopy(blobSignature, 0, blob, offset, blobSignature.length);
		offset += blobSignature.length;

		System.arraycopy(reserved, 0, blob, offset, reserved.length);
		offset += reserved.length;

		System.arraycopy(time, 0, blob, offset, time.length);
		offset += time.length;

		System.arraycopy(challenge, 0, blob, offset, challenge.length);
		offset += challenge.length;

		System.arraycopy(unknown1, 0, blob, offset, unknown1.length);
		offset += unknown1.length;

		System.arraycopy(targetInfo, 0, blob, offset, targetInfo.length);
		offset += targetInfo.length;

		System.arraycopy(unknown2, 0, blob, offset, unknown2.length);

		return blob;
	}

	private byte[] hmacMD5(byte[] value, byte[] key)
	throws NoSuchAlgorithmException {

		// HMAC-MD5 written out by hand: MD5(opad || MD5(ipad || value)) with 64-byte pads.
		byte[] ipad = new byte[64];
		byte[] opad = new byte[64];
		for (int i = 0; i < 64; i++) {
			ipad[i] = (byte) 0x36;
			opad[i] = (byte) 0x5C;
		}
		// The key is XORed into the pads directly without hashing first, so it may be at most 64
		// bytes. The 16-byte hashes passed here fit.
		for (int i = key.length - 1; i >= 0; i--) {
			ipad[i] ^= key[i];
			opad[i] ^= key[i];
		}
		byte[] content = new byte[value.length + 64];
		System.arraycopy(ipad, 0, content, 0, 64);
		System.arraycopy(value, 0, content, 64, value.length);

		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] content1Digest = md5.digest(content);

		byte[] content2 = new byte[content1Digest.length + 64];
		System.arraycopy(opad, 0, content2, 0, 64);
		System.arraycopy(content1Digest, 0, content2, 64, content1Digest.length);

		return md5.digest(content2);
	}

	private Key createDESKey(byte[] bytes, int offset) {

		// Spreads 56 key bits over eight bytes, seven per byte in bits 7 to 1. material[1] takes
		// the last bit of keyBytes[0] as its top bit, followed by the top seven bits of
		// keyBytes[1]. oddParity then rewrites bit 0 of every byte.
		byte[] keyBytes = new byte[7];
		System.arraycopy(bytes, offset, keyBytes, 0, 7);
		byte[] material = new byte[8];
		material[0] = keyBytes[0];
		material[1] = (byte) (keyBytes[0] << 7 | (keyBytes[1] & 0xff) >>> 1);
		material[2] = (byte) (keyBytes[1] << 6 | (keyBytes[2] & 0xff) >>> 2);
		material[3] = (byte) (keyBytes[2] << 5 | (keyBytes[3] & 0xff) >>> 3);
		material[4] = (byte) (keyBytes[3] << 4 | (keyBytes[4] & 0xff) >>> 4);
		material[5] = (byte) (keyBytes[4] << 3 | (keyBytes[5] & 0xff) >>> 5);
		material[6] = (byte) (keyBytes[5] << 2 | (keyBytes[6] & 0xff) >>> 6);
		material[7] = (byte) (keyBytes[6] << 1);
		oddParity(material);
		return new SecretKeySpec(material, "DES");
	}

	private void oddParity(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			// XORs bits 7 to 1 of the byte. The shifts run on a sign-extended int, but the final &
			// 0x01 keeps only the original bits. An even count sets bit 0, so 0x00 becomes 0x01,
			// and 0x80 keeps bit 0 clear.
			byte b = bytes[i];
			boolean needsParity = (((b >>> 7) ^ (b >>> 6) ^ (b >>> 5)
					^ (b >>> 4) ^ (b >>> 3) ^ (b >>> 2) ^ (b >>> 1)) & 0x01) == 0;
			if (needsParity) {
				bytes[i] |= (byte) 0x01;
			} else {
				bytes[i] &= (byte) 0xfe;
			}
		}
	}
	//	=======================================================

	
	


	public final String getResponseFor(String message, String username, String password, String host, String domain, boolean bDigest) throws Exception{
		// A null or blank server message starts the handshake with Type1, where bDigest adds the
		// NTLM2 key flag. Any other text is parsed as Type2 and answered with Type3.
		String response = null;
		if(message == null || message.trim().equals("")){

			response = getType1Message(host, domain, bDigest);

		}else{

			response = getType3Message(username, password, host, domain, new Message2parser(message));

		} 
		return response;
	}
}
//CHECKSTYLE:ON
