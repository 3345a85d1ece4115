package cn.pridarix.core;

import static org.junit.Assert.assertEquals;

import cn.keyou.api.ocra.Ocra;
import java.math.BigInteger;
import org.junit.Test;

/** Ocra against RFC 6287's test vectors (Appendix C). */
public class OcraTest {
	static final String SEED20 = "3132333435363738393031323334353637383930";
	static final String SEED32 = SEED20 + "313233343536373839303132";
	static final String SEED64 = SEED20 + SEED20 + SEED20 + "31323334";

	// numeric questions go in as OtpClient hands them: the decimal's hex
	static String q(String decimal) {
		return new BigInteger(decimal, 10).toString(16).toUpperCase();
	}

	@Test
	public void sha1QuestionOnly() throws Exception {
		String[] codes = {"237653", "243178", "653583", "740991", "608993", "388898", "816933", "224598", "750600", "294470"};
		for (int i = 0; i < 10; i++) {
			String question = new String(new char[8]).replace('\0', (char) ('0' + i));
			assertEquals(codes[i], Ocra.generateOcra("OCRA-1:HOTP-SHA1-6:QN08", SEED20, "", q(question), null, null, null));
		}
	}

	@Test
	public void sha256Password() throws Exception {
		String pin = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";
		String[] codes = {"83238735", "01501458", "17957585", "86776967", "86807031"};
		for (int i = 0; i < codes.length; i++) {
			String question = new String(new char[8]).replace('\0', (char) ('0' + i));
			assertEquals(codes[i], Ocra.generateOcra("OCRA-1:HOTP-SHA256-8:QN08-PSHA1", SEED32, null, q(question), pin, null, null));
		}
	}

	@Test
	public void sha512Time() throws Exception {
		assertEquals("95209754", Ocra.generateOcra("OCRA-1:HOTP-SHA512-8:QN08-T1M", SEED64, null, q("00000000"), null, null, "132d0b6"));
		assertEquals("55907591", Ocra.generateOcra("OCRA-1:HOTP-SHA512-8:QN08-T1M", SEED64, null, q("11111111"), null, null, "132d0b6"));
		assertEquals("07016083", Ocra.generateOcra("OCRA-1:HOTP-SHA512-8:C-QN08", SEED64, "0", q("00000000"), null, null, null));
	}
}
