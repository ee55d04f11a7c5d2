/*
 * Checks NTLMAuthentication against fixed expected bytes and against messages rebuilt by hand.
 * Helpers write and read little-endian fields and security buffers, build a server's Type2 message
 * around a fixed challenge, and recompute HMAC-MD5. That last step lets responses that carry a
 * client challenge chosen by the code still be verified. The tests cover each response kind, the
 * Type1 layout and flags, Type2 parsing with bad lengths, and Type3 with and without the NTLM2 key
 * flag.
 */
package COM.welnera.ntlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class NTLMAuthenticationTest
{
  private static final byte[] CHALLENGE = hex("0123456789abcdef");
  private static final byte[] CLIENT_CHALLENGE = hex("ffffff0011223344");
  private static final byte[] NTLMV2_HASH = hex("04b8e0ba74289cc540826bab1dee63ae");
  /**
   * Flag bits written into the Type2 flags field; the Unicode encoding and the v2 responses in
   * Type3 follow from them.
   */
  private static final int NEG_UNICODE = 0x1;
  private static final int NTLM2_KEY = 0x80000;

  private final NTLMAuthentication ntlm = new NTLMAuthentication();

  private static byte[] hex(String s)
  {
    // Two hex digits make one byte, so a 16-digit string gives 8 bytes; an odd last digit is
    // dropped.
    byte[] bytes = new byte[s.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return bytes;
  }

  private static void putLE(byte[] buf, int at, long value, int size)
  {
    // Little-endian: value 48 with size 4 writes the bytes 30 00 00 00 in hex, lowest byte first.
    for (int i = 0; i < size; i++)
      buf[at + i] = (byte)(value >>> (8 * i));
  }

  private static int getLE(byte[] buf, int at, int size)
  {
    int value = 0;
    // Starts at the highest byte and shifts each byte in, so the bytes 30 00 00 00 give 48; with
    // size 4 a set top bit makes the result negative.
    for (int i = size - 1; i >= 0; i--)
      value = (value << 8) | (buf[at + i] & 0xff);
    return value;
  }

  /** The bytes of the security buffer whose header starts at the given index. */
  private static byte[] buffer(byte[] message, int header)
  {
    // A security buffer header holds a 2-byte length at its start and a 4-byte offset at +4; the 2
    // bytes between them are not read here.
    int offset = getLE(message, header + 4, 4);
    return Arrays.copyOfRange(message, offset, offset + getLE(message, header, 2));
  }

  /** A server's Type2 message, base64, with the target information right after the 48-byte header. */
  private static String type2(int flags, byte[] targetInfo, int targetInfoLength)
  {
    // Layout: signature at 0 with byte 7 left zero, message type 2 at 8, flags at 20, the 8-byte
    // challenge at 24, and the target information header at 40 pointing to offset 48.
    byte[] message = new byte[48 + targetInfo.length];
    System.arraycopy("NTLMSSP".getBytes(), 0, message, 0, 7);
    putLE(message, 8, 2, 4);
    putLE(message, 20, flags, 4);
    System.arraycopy(CHALLENGE, 0, message, 24, 8);
    // The length comes from the argument rather than the array, so a test can claim more bytes
    // than the message holds.
    putLE(message, 40, targetInfoLength, 2);
    putLE(message, 42, targetInfoLength, 2);
    putLE(message, 44, 48, 4);
    System.arraycopy(targetInfo, 0, message, 48, targetInfo.length);
    return Base64.getEncoder().encodeToString(message);
  }

  private static byte[] hmacMD5(byte[] key, byte[]... parts) throws Exception
  {
    Mac mac = Mac.getInstance("HmacMD5");
    mac.init(new SecretKeySpec(key, "HmacMD5"));
    for (byte[] part : parts)
      mac.update(part);
    return mac.doFinal();
  }

  /** The upper-cased UTF-16LE text, held in a String as getType3Message hands it on. */
  private static String wide(String s) throws Exception
  {
    return new String(s.toUpperCase().getBytes("UTF-16LE"));
  }

  @Test
  public void responsesMatchPublishedValues() throws Exception
  {
    assertArrayEquals(hex("c3bb291ad913cd8702723beaecf82ff9eb0b8a50debdf883"), ntlm.getLMResponse("SecREt01", CHALLENGE));
    assertArrayEquals(hex("25dc5403e59ef61dcd3578c47a1fd5ff213c542a04465099"), ntlm.getNTLMResponse("SecREt01", CHALLENGE));
    assertArrayEquals(hex("d6e6152ea25d03b7c6ba6629c2d6aaf0ffffff0011223344"),
        ntlm.getLMv2Response(wide("DOMAIN"), wide("user"), "SecREt01", CHALLENGE, CLIENT_CHALLENGE));
    assertArrayEquals(hex("10d550832d12b2ccb79d5ad1f4eed3df82aca4c3681dd455"),
        ntlm.getNTLM2SessionResponse("SecREt01", CHALLENGE, CLIENT_CHALLENGE));

    byte[] targetInfo = hex("02000c0044004f004d00410049004e0000000000");
    byte[] ntlmv2 = ntlm.getNTLMv2Response(wide("DOMAIN"), wide("user"), "SecREt01", targetInfo, CHALLENGE, CLIENT_CHALLENGE);
    // The NTLMv2 response is a 16-byte HMAC followed by the blob. The blob is 32 fixed bytes plus
    // the target information, with the client challenge at 16 and the target information at 28.
    byte[] blob = Arrays.copyOfRange(ntlmv2, 16, ntlmv2.length);
    assertEquals(32 + targetInfo.length, blob.length);
    assertArrayEquals(CLIENT_CHALLENGE, Arrays.copyOfRange(blob, 16, 24));
    assertArrayEquals(targetInfo, Arrays.copyOfRange(blob, 28, 28 + targetInfo.length));
    // The HMAC is recomputed from the v2 hash over the server challenge and then the blob, so the
    // check holds whatever the blob's other bytes are.
    assertArrayEquals(hmacMD5(NTLMV2_HASH, CHALLENGE, blob), Arrays.copyOf(ntlmv2, 16));
  }

  @Test
  public void type1CarriesHostDomainAndNtlm2Flag() throws Exception
  {
    byte[] plain = Base64.getDecoder().decode(ntlm.getType1Message("host", "domain", false));
    byte[] ntlm2 = Base64.getDecoder().decode(ntlm.getType1Message("host", "domain", true));

    assertEquals("NTLMSSP\0", new String(plain, 0, 8));
    assertEquals(1, getLE(plain, 8, 4));
    // The NTLM2 variant differs only by 0x80000, the same bit as NTLM2_KEY.
    assertEquals(0x3205, getLE(plain, 12, 4));
    assertEquals(0x83205, getLE(ntlm2, 12, 4));
    assertEquals("DOMAIN", new String(buffer(plain, 16)));
    assertEquals("HOST", new String(buffer(plain, 24)));
    // A 32-byte header, then HOST and DOMAIN as single-byte text, 4 and 6 bytes long.
    assertEquals(32 + 4 + 6, plain.length);
    // A null or blank challenge makes getResponseFor return the Type1 message.
    assertEquals(ntlm.getType1Message("h", "d", true), ntlm.getResponseFor(null, "u", "p", "h", "d", true));
    assertEquals(ntlm.getType1Message("h", "d", false), ntlm.getResponseFor(" ", "u", "p", "h", "d", false));
  }

  @Test
  public void type2ParserReadsChallengeAndTargetInfo() throws Exception
  {
    byte[] targetInfo = hex("02000c0044004f004d00410049004e0000000000");
    NTLMAuthentication.Message2parser parser = new NTLMAuthentication.Message2parser(type2(NEG_UNICODE, targetInfo, targetInfo.length));
    assertTrue(parser.isUNICODE());
    assertArrayEquals(CHALLENGE, parser.getChallenge());
    assertArrayEquals(targetInfo, parser.getTargetInformation());
    assertFalse(new NTLMAuthentication.Message2parser(type2(0, targetInfo, targetInfo.length)).isUNICODE());

    // A server may send no target information, or more than 128 bytes of it.
    assertEquals(0, new NTLMAuthentication.Message2parser(type2(NEG_UNICODE, new byte[0], 0)).getTargetInformation().length);
    assertEquals(200, new NTLMAuthentication.Message2parser(type2(NEG_UNICODE, new byte[200], 200)).getTargetInformation().length);
    try
    {
      // Claims 8 bytes of target information where only 4 follow the header, so the parser must
      // refuse it.
      new NTLMAuthentication.Message2parser(type2(NEG_UNICODE, new byte[4], 8));
      throw new AssertionError("target information past the end of the message was accepted");
    }
    catch (IllegalArgumentException expected)
    {
    }
  }

  @Test
  public void type3AnswersWithLmAndNtlmResponses() throws Exception
  {
    // Without the NTLM2 key flag, Type3 carries the LM and NTLM responses; both are fixed for a
    // given challenge, so they can be compared directly.
    String type2 = type2(NEG_UNICODE, new byte[] {0, 0, 0, 0}, 4);
    byte[] message = Base64.getDecoder().decode(ntlm.getResponseFor(type2, "user", "SecREt01", "host", "domain", false));

    assertEquals("NTLMSSP\0", new String(message, 0, 8));
    assertEquals(3, getLE(message, 8, 4));
    assertArrayEquals(ntlm.getLMResponse("SecREt01", CHALLENGE), buffer(message, 12));
    assertArrayEquals(ntlm.getNTLMResponse("SecREt01", CHALLENGE), buffer(message, 20));
    // Names arrive upper-cased in UTF-16LE when the Type2 flags set NEG_UNICODE.
    assertEquals("DOMAIN", new String(buffer(message, 28), "UTF-16LE"));
    assertEquals("USER", new String(buffer(message, 36), "UTF-16LE"));
    assertEquals("HOST", new String(buffer(message, 44), "UTF-16LE"));
  }

  @Test
  public void type3AnswersNtlm2KeyWithLmv2AndNtlmv2Responses() throws Exception
  {
    byte[] targetInfo = hex("02000c0044004f004d00410049004e0000000000");
    String type2 = type2(NEG_UNICODE | NTLM2_KEY, targetInfo, targetInfo.length);
    byte[] message = Base64.getDecoder().decode(ntlm.getType3Message("user", "SecREt01", "host", "DOMAIN",
        new NTLMAuthentication.Message2parser(type2)));

    // The LMv2 response is a 16-byte HMAC followed by the 8-byte client challenge the code chose,
    // which is read back here to recompute the HMAC.
    byte[] lmv2 = buffer(message, 12);
    byte[] clientChallenge = Arrays.copyOfRange(lmv2, 16, 24);
    assertArrayEquals(hmacMD5(NTLMV2_HASH, CHALLENGE, clientChallenge), Arrays.copyOf(lmv2, 16));

    byte[] ntlmv2 = buffer(message, 20);
    byte[] blob = Arrays.copyOfRange(ntlmv2, 16, ntlmv2.length);
    assertArrayEquals(hmacMD5(NTLMV2_HASH, CHALLENGE, blob), Arrays.copyOf(ntlmv2, 16));
    assertArrayEquals(hex("0101000000000000"), Arrays.copyOf(blob, 8));
    assertArrayEquals(targetInfo, Arrays.copyOfRange(blob, 28, 28 + targetInfo.length));
    assertEquals("USER", new String(buffer(message, 36), "UTF-16LE"));
  }
}
