/*
 * Holds only a package-private constructor and no members.
 */
package com.selranex.socketjw;

final class Helpers {
	
	Helpers(){}
	
}
