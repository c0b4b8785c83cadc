/*
 * Public mutable fields filled by whoever parses the answer; no field is checked or trimmed here.
 */
package com.obratix.android.model;

/**
 * The server's RSA public key (PEM header and footer stripped), with the hash and timestamp sent
 * along with it.
 */
public class RSAModel {
	public String rsa_key;
	public String hash;
	public int timestamp;

	@Override
	public String toString() {
		// Prints the whole key, the hash and the timestamp in one line.
		return "RSAModel [rsa_key=" + rsa_key + ", hash=" + hash + ", timestamp=" + timestamp + "]";
	}
}
