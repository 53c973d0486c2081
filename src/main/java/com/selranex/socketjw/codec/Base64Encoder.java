/*
 * Wraps java.util.Base64: the standard alphabet with padding on output, and a forgiving decoder on
 * input.
 */
package com.selranex.socketjw.codec;

import java.util.Arrays;
import java.util.Base64;

public final class Base64Encoder {

	public static String encode(byte[] data){
		return Base64.getEncoder().encodeToString(data);
	}

	public static String encode(byte[] data,int length){
		// Encodes only the first length bytes; a length past the array adds zero bytes, as
		// Arrays.copyOf does.
		return Base64.getEncoder().encodeToString(Arrays.copyOf(data,length));
	}

	//lenient: url-safe letters, line breaks and missing padding are accepted
	public static byte[] decode(String s){
		// The MIME decoder also skips any char outside the alphabet instead of failing.
		return Base64.getMimeDecoder().decode(s.replace('-','+').replace('_','/'));
	}
}
