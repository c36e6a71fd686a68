package com.drarerix.vmtracker.model;

/**
 * The Token model storing a ticket.
 */
public class Token {
	/**
	 * Stays null until assigned, since this class does no checks.
	 */
	public String ticket;
}
