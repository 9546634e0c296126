/*
 * Empty class with no fields or methods.
 */
package com.minonix.iportal;

public class SudyAdapter {
	
}
