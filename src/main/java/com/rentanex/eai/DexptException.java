/*
 * Checked exception for Dexpt operations, offering the four usual Exception constructors for
 * message and cause.
 */
package com.rentanex.eai;

/**
 * Exception for the Dexpt.
 * 
 */
public class DexptException extends Exception {

	private static final long serialVersionUID = 1L;

	public DexptException(){
		super();
	}

	public DexptException(String message, Throwable cause){
		super(message, cause);
	}

	public DexptException(String message){
		super(message);
	}

	public DexptException(Throwable cause){
		super(cause);
	}

}
