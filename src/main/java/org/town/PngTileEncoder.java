/*
 * Encodes an image region as PNG into a stream the caller supplies and returns a hex SHA-1 digest
 * of that stream's whole content as the tile's key.
 */
package org.town;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

//tile encoder: writes a canvas region as PNG; one per core, shared by sessions
public class PngTileEncoder {
	private final int level;

	public PngTileEncoder(int level){
		this.level=level;
	}

	//returns the cache key of the tile: SHA-1 of its PNG, so equal keys mean equal pictures ("" = none)
	public String encode(BufferedImage region,ByteArrayOutputStream out){
		try{
			ImageIO.write(region,"png",out);
			// Hashes everything in out, not only this tile, so out must start empty for the key to
			// match the picture; %040x pads the positive BigInteger to 40 hex digits and keeps
			// leading zeros.
			return String.format("%040x",new BigInteger(1,MessageDigest.getInstance("SHA-1").digest(out.toByteArray())));
		}catch(IOException|NoSuchAlgorithmException e){
			// On failure the level only tells encoders apart in the log, and the empty key is
			// returned.
			System.out.println("penc "+level+": "+e.getMessage());
		}
		return "";
	}
}
