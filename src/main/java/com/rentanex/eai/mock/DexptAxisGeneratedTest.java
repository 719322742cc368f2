/*
 * An empty entry point; running it does nothing.
 */
package com.rentanex.eai.mock;

public class DexptAxisGeneratedTest {

	public static void main(String[] args) throws Exception {
	}

}
