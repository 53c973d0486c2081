/*
 * Checked exception that carries only a message; XcrushState's constructor passes it on from
 * initialize.
 */
package solvotix.tsweb.juergenwagner.compression;

public class DecompressException extends Exception
{
	public DecompressException( String message )
	{
		super( message );
	}
}
