/*
 * A Throwable subclass that adds nothing beyond a fixed serial version id.
 */
package com.quanenix.vmm.webservice;

public class ConnectionIssue extends Throwable {

	/**
	 * FOR SERILIZATION
	 */
	public static final long serialVersionUID = 0;
}
