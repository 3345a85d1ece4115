package cn.keyou.api.key;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** KeyDecoder against RFC 4226's HOTP vectors: the secret "12345678901234567890" in hex, one step per minute. */
public class KeyDecoderTest {
	@Test
	public void codesFollowTheTimeStep() throws Exception {
		KeyDecoder decoder = new KeyDecoder("3132333435363738393031323334353637383930");
		String[] codes = {"755224", "287082", "359152", "969429", "338314"};
		for (int step = 0; step < codes.length; step++) {
			assertEquals(codes[step], decoder.codeAt(step * 60L + 59));
		}
		assertEquals(decoder.codeAt(System.currentTimeMillis() / 1000L), decoder.decode());
	}
}
