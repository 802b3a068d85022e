/*
 * Subclass of AddressListItem that adds no members of its own.
 */
package com.mirarex.pbandroid.domain;

public class County extends AddressListItem {
		
}
