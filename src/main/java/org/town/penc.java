package org.town;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

//tile encoder: writes a canvas region as PNG; one per core, shared by sessions
public class penc {
	private final int level;

	public penc(int level){
		this.level=level;
	}

	//returns the cache key of the tile ("" = none)
	public String encode(BufferedImage region,ByteArrayOutputStream out){
		try{
			ImageIO.write(region,"png",out);
		}catch(IOException e){
			System.out.println("penc "+level+": "+e.getMessage());
		}
		return "";
	}
}
