package com.qq.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the QQ SMS SDK and the operator's SMS billing, which cannot be had here. It sends
 * nothing: every send answers "not sent", so scores are not uploaded and purchases stay unpaid.
 * Only a test may set paid.
 */
public class QQSMS {
	/* the answer of every send; false (not sent, unpaid) unless a test sets it */
	public static boolean paid = false;

	public QQSMS(MIDlet midlet) {
	}

	/** The SMS prefix code and the service number the score upload goes to. */
	public static String[] a_2() {
		return new String[] {"QQ", "10660000"};
	}

	/** The QQ number known to the SDK: none here. */
	public static String e() {
		return "";
	}

	/** Logs the message and answers whether it was sent. */
	public static boolean send(String address, String text) {
		System.out.println("SMS to " + address + ": " + text + (paid ? "" : " (not sent)"));
		return paid;
	}
}
