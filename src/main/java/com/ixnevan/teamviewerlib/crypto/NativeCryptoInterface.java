/*
 * Wraps native SRP login routines behind a Java object that keeps one native handle. initialize
 * obtains the handle, and createSrp, startSrpLogin, finishSrpLogin and shutdown all pass that same
 * handle back to native code, so initialize must run first. createSrpChallengeAndSecret does not
 * use the handle and can be called on its own.
 */
package com.ixnevan.teamviewerlib.crypto;

/**
 * Interface to call the c/c++ code for the Java version of handshake for the app
 */
public class NativeCryptoInterface {
	
	/**
	 * Native session id; it is 0 until initialize runs, since Java zero-initialises int fields,
	 * and shutdown leaves it unchanged.
	 */
	private int handle;
	
    /**
     *  Initialize client SRP
     *  
     * @return true if initialization was successful
     */
	public boolean initialize() 
	{
		handle = initN();
		
		// Any non-positive value from initN counts as failure.
		return (handle > 0);
	}
	
	/**
     *  Shutdown SRP
     *  
     * @return true if shutting down was successful
     */
	public boolean shutdown() 
	{
		return shutdownN (handle);
	}

	
	/**
     *  create client SRP
     * @param password     
     * @return true if SRP was created successfully
     */
	public boolean createSrp (String password) 
	{
		return SRPCreateN (handle, password);
	}
	
	
	/**
     *  create  login, stage 1
     *  
     * @return login bytes
     */
	public byte[] startSrpLogin() 
	{
		return SRPStartLoginN (handle);
	}

	
	/**
     *  create  login, stage 2
     * @param challenge computed by host
     * @param srpSalt   computed by host
     * @param srpB      B computed by host    
     * @return login bytes
     */
		public byte[] finishSrpLogin(byte[] challenge, byte[] srpSalt, String srpB) 
		{
			return SRPFinishLoginN (handle, challenge, srpSalt, srpB);
		}
	
	 /*
     * compute Challenge And Secret
     * @return computedChallengeOut
     */
	 public byte[] createSrpChallengeAndSecret(byte[] sharedSecret,
			 byte[] challenge,
			 byte[] hostSalt,	
			 byte[] hostB) 
	    {
		 	// Always asks native code for a 32-byte session key, and passes no handle.
		 	return SRPCreateChallengeAndSecretN(sharedSecret,
		 				challenge,
		 				hostSalt,	
		 				hostB,	
	            32);
	    }
	
	
	
	private native int initN();
	
	private native boolean shutdownN(int i);
	
	private native boolean SRPCreateN(int i, String password);
	
	private native byte[] SRPStartLoginN(int i);
	
	private native byte[] SRPFinishLoginN(int i, byte[] challenge,
            byte[] srpSalt,
            String srpB) ;
	
	private native byte[] SRPCreateChallengeAndSecretN(byte[] sharedSecret,
            byte[] challenge,
            byte[] hostSalt,	
            byte[] hostB,	
            int sessionKeyLength) ;
	


}
