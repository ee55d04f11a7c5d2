/*
 * Computes the MD4 digest of a whole byte array with Bouncy Castle, returning a new 16-byte array.
 */
package COM.welnera.ntlm;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * MD4 digest, as the NT hash needs it.
 */
public class MD4 {
	static byte[] mdfour(byte[] data) {
		MD4Digest md4 = new MD4Digest();
		md4.update(data, 0, data.length);
		byte[] digest = new byte[md4.getDigestSize()];
		md4.doFinal(digest, 0);
		return digest;
	}
}
