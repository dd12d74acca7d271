/*
 * Implements IPioSupport by passing each byte array, plus the passwd bytes where given, straight
 * to PioHelper.a and PioHelper.e.
 */
package com.mellario.moposns.pio;

import android.skymobi.io.PioHelper;

import com.mellario.moposns.api.IPioSupport;

public class PioSupportAdapter implements IPioSupport {

	@Override
	public byte[] getEncryptedBytesA(byte[] content) {
		return PioHelper.a(content);
	}

	@Override
	public byte[] getEncryptedBytesE(byte[] content, byte[] passwd) {
		return PioHelper.e(content, passwd);
	}

}
