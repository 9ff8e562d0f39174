/*
 * Static helpers that move 3D volumes and 2D images between pixel types, mask, remap, crop and
 * filter them, build summed-area tables, and load or save them through Java ImageIO, the JIU
 * codecs, PGM, raw floats or plain-text value dumps. No state is shared between calls: each method
 * either allocates a fresh output or writes into an image or file the caller supplies. Volumes are
 * visited in z, then y, then x order, so the text dumps list values in that order. The ImageIO
 * readers stop the JVM on failure, while every writer except writeRaw prints the error and
 * returns.
 */
package edu.ucla.ccb.graphshifts.image;

import edu.ucla.ccb.graphshifts.data.Point3I;

import gnu.trove.TIntIntHashMap;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import net.sourceforge.jiu.codecs.CodecMode;
import net.sourceforge.jiu.codecs.ImageLoader;
import net.sourceforge.jiu.codecs.PNGCodec;
import net.sourceforge.jiu.data.IntegerImage;
import net.sourceforge.jiu.data.MemoryGray8Image;
import net.sourceforge.jiu.data.PixelImage;
import net.sourceforge.jiu.data.RGB24Image;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ImageUtilities {
	/**
	 * Returns true when the name has no extension, ends in hdr or img in any case, or has a
	 * sibling fn.hdr or fn.img on disk. For example "brain.IMG" is true at once, while "slice.png"
	 * is true only if "slice.png.hdr" or "slice.png.img" exists. The last dot anywhere in the path
	 * is used, so a dot in a directory name with none in the file name makes the rest of the path
	 * the suffix.
	 */
	public static boolean check2D3DFilename(String fn) {
		int lio = fn.lastIndexOf('.');
		boolean useAnalyze = false;
		
		if (lio == -1) {
			// no extension, we must rely on the plugin
			useAnalyze = true;
		}

		else {
			String suffix = fn.substring(lio+1, fn.length());

			if (suffix.equalsIgnoreCase("HDR") || suffix.equalsIgnoreCase("IMG")) {
				useAnalyze = true;
			}
		}

		// if we were unclear on the basis of the file name, 
		// check to see if we can find an img or hdr
		if (!useAnalyze) {
			File f = new File(fn+".hdr");
			File f2 = new File(fn+".img");

			if (f.exists() || f2.exists()) {
				useAnalyze = true;
			}
		}

		return useAnalyze;
	}
	
	// Obviously, this is more space-inefficient than the 8-bit specialization
	public static ScalarImageI3 applyIntegerMap(Image3PixelAccess I, HashMap<Integer, Integer> map) {
		ScalarImageI3 J = new ScalarImageI3(I.getWidth(), I.getHeight(), I.getDepth());
		
		for (int z = 0 ; z < I.getDepth(); z++) {
			for (int y = 0 ; y < I.getHeight(); y++) {
				for (int x = 0 ; x < I.getWidth(); x++) {
					int v = I.getPixelInt(x, y, z);
					J.setPixelAt(x, y, z, map.get(v));
				}
			}
		}
		
		return J;
	}
	
	// IBB -- I-image B-ytes
	public static ScalarImageB3 applyIntegerMapByte(Image3PixelAccess I, HashMap<Integer, Integer> map) {
		// Same lookup as applyIntegerMap, but the result is stored in a byte-per-voxel volume.
		ScalarImageB3 J = new ScalarImageB3(I.getWidth(), I.getHeight(), I.getDepth());
		
		for (int z = 0 ; z < I.getDepth(); z++) {
			for (int y = 0 ; y < I.getHeight(); y++) {
				for (int x = 0 ; x < I.getWidth(); x++) {
					int v = I.getPixelInt(x, y, z);
					J.setPixelAt(x, y, z, map.get(v));
				}
			}
		}
		
		return J;
	}	
	
	public static void applyMask(Image3PixelAccess I, Image3PixelAccess M, ScalarImageI3 O, int v) {
		int w = I.getWidth();
		int h = I.getHeight();
		int d = I.getDepth();
		
		for (int z = 0 ; z < d; z++) {
			for (int y = 0 ; y < h; y++) {
				for (int x = 0 ; x < w; x++) {
					O.setPixelAt(x, y, z, M.getPixelInt(x,y,z) == 0 ? v : I.getPixelInt(x,y,z));
				}
			}
		}
	}
	
	/**
	 * Copies each voxel's int value into B through B.setPixelAt; how values outside the byte range
	 * are stored is left to that method. Sizes come from I, so B must be at least as large.
	 */
	public static void clampI3toB3(ScalarImageI3 I, ScalarImageB3 B) {
	    int w = I.getWidth();
	    int h = I.getHeight();
	    int d = I.getDepth();

	    for (int z = 0 ; z < d; z++) {
	        for (int y = 0 ; y < h; y++) {
	            for (int x = 0 ; x < w; x++) {
	                B.setPixelAt(x, y, z, I.getPixelInt(x,y,z));
	            }
	        }
	    }
	}
		
	public static ScalarImageI3 convertF3toI3(ScalarImageF3 F) {
		ScalarImageI3 I = new ScalarImageI3(F.getWidth(), F.getHeight(), F.getDepth());
		for (int z = 0 ; z < F.getDepth(); z++) {
			for (int y = 0 ; y < F.getHeight(); y++) {
				for (int x = 0 ; x < F.getWidth(); x++) {
					// The int cast truncates toward zero, so 2.9 becomes 2 and -1.7 becomes -1.
					I.setPixelAt(x,y,z,(int)F.getPixelValueAt(x,y,z));
				}
			}
		}
		return I;
	}

	/**
	 * Builds a w by h checkerboard of 10-pixel squares in opaque-or-translucent red and green,
	 * packed as ARGB ints.
	 */
	public static BufferedImage createRedGreenChecks(int w, int h, float alpha) {
		int [] buf = new int[w*h];
		
		int s = 10;
		
		// alpha is expected in 0..1; for example 0.5 gives 127 in the top byte.
		int aa = (int)(alpha*255);
		
		int red = (aa<<24)|(255<<16);
		int green = (aa<<24)|(255<<8);
		
		for (int y = 0 ; y < h; y++) {
			// Row band parity; XOR with the column band parity picks the color. For x=15, y=5 the
			// bands are 1 and 0, so the pixel is red.
			int yt = (y/s)&0x1;
			for (int x = 0 ; x < w; x++) {
				if (((yt)^((x/s)&0x1)) == 1) {
					buf[(y*w+x)] = red;
				}
				else {
					buf[(y*w+x)] = green;
				}
			}
		}
		
		DataBufferInt dbi = new DataBufferInt(buf, w*h);
		
		// The masks put red in bits 16-23, green in 8-15, blue in 0-7 and alpha in 24-31, matching
		// how the red and green values were packed and the TYPE_INT_ARGB layout.
		SinglePixelPackedSampleModel sppsm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, w, h, w, new int[]{0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000});
		
		Raster r = Raster.createRaster(sppsm, dbi, new Point(0,0));
		
		BufferedImage I1 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		
		I1.setData(r);
		
		return I1;
	}
	
	/**
	 * Result is 1 where no image in the array holds value at that voxel and 0 where at least one
	 * does. Dimensions come from I[0], so an empty array throws and all images must be at least
	 * that large.
	 */
	public static Image3PixelAccess createMaskFromSet(Image3PixelAccess[] I, int value) {
		ScalarImageB3 mask = new ScalarImageB3(I[0].getWidth(), I[0].getHeight(), I[0].getDepth());
		
		for (int z = 0; z < I[0].getDepth(); z++) {
			for (int y = 0; y < I[0].getHeight(); y++) {
				for (int x = 0; x < I[0].getWidth(); x++) {
					boolean maskIn = true;
					
					// The loop stops at the first image that matches, since one match already
					// excludes the voxel.
					for (int i = 0; i < I.length && maskIn; i++) {
						if (I[i].getPixelInt(x,y,z) == value) {
							maskIn = false;
						}
					}
					
					if (maskIn) {
						mask.setPixelAt(x,y,z,1);
					}
					else {
						mask.setPixelAt(x,y,z,0);
					}
				}
			}
		}
		
		return mask;
	}
	
	/**
	 * Removes xc, yc and zc voxels from both ends of each axis. For example a width of 100 with
	 * xc=10 gives 80 columns copied from x=10 through x=89.
	 */
	public static Image3PixelAccess crop_B3(Image3PixelAccess I, int xc, int yc, int zc) {
		int w = I.getWidth();
		int h = I.getHeight();
		int d = I.getDepth();
		
		int ww = w - 2*xc;
		int hh = h - 2*yc;
		int dd = d - 2*zc;
		

		ScalarImageB3 O = new ScalarImageB3(ww, hh, dd);
		
		for (int z = zc, zz = 0; zz < dd; z++, zz++) {
			for (int y = yc, yy = 0; yy < hh; y++, yy++) {
				for (int x = xc, xx = 0; xx < ww; x++, xx++) {
					O.setPixelAt(xx, yy, zz, I.getPixelByte(x, y, z));
				}
			}
		}
		
		return O;
	}
	
	/**
	 * 2D counterpart of crop_B3; the result is always an 8-bit gray image whatever the input's
	 * sample type.
	 */
	public static IntegerImage crop_2D_Gray(IntegerImage I, int xc, int yc) {
		int w = I.getWidth();
		int h = I.getHeight();
		
		int ww = w - 2*xc;
		int hh = h - 2*yc;

		MemoryGray8Image O = new MemoryGray8Image(ww, hh);
		
		
		for (int y = yc, yy = 0; yy < hh; y++, yy++) {
			for (int x = xc, xx = 0; xx < ww; x++, xx++) {
				O.putSample(xx, yy, I.getSample(x, y));
			}
		}
		
		return O;
	}
	
	/**
	 * Inverts the x-fastest linear index i = x + w*(y + h*z). For w=4, h=3 and i=29: z =
	 * floor(29/12) = 2, the remainder is 29-24 = 5, y = floor(5/4) = 1 and x = 5 % 4 = 1.
	 */
	public static Point3I getVoxelCoordsForIndex(int i, Image3Protocol I) {
		Point3I P = new Point3I();
		
		P.setZ((int)Math.floor((double)i / (double)(I.getWidth() * I.getHeight())));
		P.setY((int)Math.floor((double)(i - P.getZ() * I.getWidth() * I.getHeight()) / (double)I.getWidth()));
		P.setX((i - P.getZ() * I.getWidth() * I.getHeight()) 
				% I.getWidth());
		
		return P;
	}
	
	// 5x5x5 median filter
	public static ScalarImageB3 filterMedian5(ScalarImageB3 I1) {
		int w = I1.getWidth();
		int h = I1.getHeight();
		int d = I1.getDepth();
		
		ScalarImageB3 O = new ScalarImageB3(w, h, d);
		
		// One slot per window voxel, 5*5*5 = 125, reused for every voxel; sorting overwrites it
		// each time.
		int [] vals = new int[125];
		
		for (int z = 2; z < d-2; z++) {
			for (int y = 2; y < h-2; y++) {
				for (int x = 2; x < w-2; x++) {
					int i = 0;
					
					for (int zz = z-2 ; zz <= z+2; zz++) { 
						for (int yy = y-2; yy <= y+2; yy++) {
							for (int xx = x-2; xx <= x+2; xx++, i++) {
								vals[i] = I1.getPixelInt(xx, yy, zz);
							}
						}
					}
					
					Arrays.sort(vals);
					// Index 62 of the 125 sorted values is the median.
					O.setPixelAt(x,y,z,vals[62]);
				}
			}
			
		}
		
		return O;
	}
	
	/**
	 * General form of filterMin5 and filterMin3: the window is (2*hw+1) voxels on a side, and
	 * voxels closer than hw to a face are not written. hw=0 copies the volume unchanged.
	 */
	public static ScalarImageB3 filterMin(ScalarImageB3 I, int hw) {
		int w = I.getWidth();
		int h = I.getHeight();
		int d = I.getDepth();
		
		ScalarImageB3 O = new ScalarImageB3(w, h, d);
		
		for (int z = hw; z < d-hw; z++) {
			for (int y = hw; y < h-hw; y++) {
				for (int x = hw; x < w-hw; x++) {
					int i = 0;
					// For samples in 0..255 this start is above any value, so the first sample
					// always replaces it.
					int minv = 256;
					
					for (int zz = z-hw ; zz <= z+hw; zz++) { 
						for (int yy = y-hw; yy <= y+hw; yy++) {
							for (int xx = x-hw; xx <= x+hw; xx++, i++) {
								int v = I.getPixelInt(xx, yy, zz);
								minv = (v < minv ? v : minv);
							}
						}
					}
					
					O.setPixelAt(x,y,z,minv);
				}
			}
			
		}
		
		return O;
	}
	
	// 5x5x5 min filter
	public static ScalarImageB3 filterMin5(ScalarImageB3 I) {
		int w = I.getWidth();
		int h = I.getHeight();
		int d = I.getDepth();
		
		ScalarImageB3 O = new ScalarImageB3(w, h, d);
		
		for (int z = 2; z < d-2; z++) {
			for (int y = 2; y < h-2; y++) {
				for (int x = 2; x < w-2; x++) {
					int i = 0;
					int minv = 256;
					
					for (int zz = z-2 ; zz <= z+2; zz++) { 
						for (int yy = y-2; yy <= y+2; yy++) {
							for (int xx = x-2; xx <= x+2; xx++, i++) {
								int v = I.getPixelInt(xx, yy, zz);
								minv = (v < minv ? v : minv);
							}
						}
					}
					
					O.setPixelAt(x,y,z,minv);
				}
			}
			
		}
		
		return O;
	}
	
	// 3x3x3 min filter
	public static ScalarImageB3 filterMin3(ScalarImageB3 I) {
		int w = I.getWidth();
		int h = I.getHeight();
		int d = I.getDepth();
		
		ScalarImageB3 O = new ScalarImageB3(w, h, d);
		
		for (int z = 1; z < d-1; z++) {
			for (int y = 1; y < h-1; y++) {
				for (int x = 1; x < w-1; x++) {
					int i = 0;
					int minv = 256;
					
					for (int zz = z-1 ; zz <= z+1; zz++) { 
						for (int yy = y-1; yy <= y+1; yy++) {
							for (int xx = x-1; xx <= x+1; xx++, i++) {
								int v = I.getPixelInt(xx, yy, zz);
								minv = (v < minv ? v : minv);
							}
						}
					}
					
					O.setPixelAt(x,y,z,minv);
				}
			}
			
		}
		
		return O;
	}
	
	public static Color intToColor(int clr) {
	    // Each channel is masked out of the packed int and scaled to 0..1.
	    float r = ((clr&0xFF0000) >> 16)/255.0f;
	    float g = ((clr&0xFF00) >> 8)/255.0f;
	    float b = (clr&0xFF) /255.0f;
	    // The unsigned shift keeps alpha positive; with a signed shift 0x80FF0000 would give a
	    // negative value instead of 128, that is 128/255.
	    float a = ((clr&0xFF000000) >>> 24)/255.0f;
	    
	    return new Color(r,g,b,a);
	}

	// Normal operation is to make a 1-border around the input
	// to ease indexing
	public static ScalarImageI3 makeCumulativeImageI(Image3PixelAccess I) {
		int w = I.getWidth();
		int h = I.getHeight();
		int d = I.getDepth();
		
		ScalarImageI3 O = new ScalarImageI3(w+1, h+1, d+1);
		// Zeroing leaves the index-0 planes at zero, which the box-sum lookups rely on.
		Arrays.fill(O.getBuffer().getData(), 0);
		
		// partial sums
		for (int z = 0; z < d; z++) {
			for (int y = 0; y < h; y++) {
				int last = 0;
				for (int x = 0; x < w; x++) {
					last += I.getPixelInt(x,y,z);
					O.setPixelAt(x+1, y+1, z+1, last);
				}
			}
		}
		// Second pass accumulates the row sums along y in place.
		for (int z = 1; z <= d; z++) {
			for (int x = 1; x <= w; x++) {
				int last = 0;
				for (int y = 1; y <= h; y++) {
					last += O.getPixelInt(x, y, z);
					O.setPixelAt(x, y, z, last);
				}
			}
		}
		// Third pass accumulates along z, completing the 3D prefix sum.
		for (int y = 1; y <= h; y++) {
			for (int x = 1; x <= w; x++) {
				int last = 0;
				for (int z = 1; z <= d; z++) {
					last += O.getPixelInt(x, y, z);
					O.setPixelAt(x, y, z, last);
				}
			}
		}
		
		return O;
	}
	
	public static IntegerImage makeCumulativeImage(IntegerImage I) {
		// 32 bits should be enough for any image we deal with
		int w = I.getWidth();
		int h = I.getHeight();
		MemoryGray32Image O = new MemoryGray32Image(w+1, h+1);
		
		O.clear(0);
		
		// partial sums
		for (int y = 0; y < h; y++) {
			int last = 0;
			for (int x = 0; x < w; x++) {
				last += I.getSample(x, y);
				O.putSample(x+1, y+1, last);
			}
		}
		for (int x = 1; x <= w; x++) {
			int last = 0;
			for (int y = 1; y <= h; y++) {
				last += O.getSample(x, y);
				O.putSample(x, y, last);
			}
		}

		
		return O;
	}
	
	/**
	 * Builds one summed-area table per channel, returned in red, green, blue order, each laid out
	 * as in the single-channel version.
	 */
	public static IntegerImage [] makeCumulativeImage(RGB24Image I) {
		// 32 bits should be enough for any image we deal with
		int w = I.getWidth();
		int h = I.getHeight();

		IntegerImage [] out = new IntegerImage[3];
				
		final int red = 0;
		final int green = 1;
		final int blue = 2;
		
		MemoryGray32Image Or = new MemoryGray32Image(w+1, h+1);
		MemoryGray32Image Og = new MemoryGray32Image(w+1, h+1);
		MemoryGray32Image Ob = new MemoryGray32Image(w+1, h+1);

		Or.clear(0);
		Og.clear(0);
		Ob.clear(0);
		
		// partial sums
		for (int y = 0; y < h; y++) {
			int lastr = 0;
			int lastg = 0;
			int lastb = 0;
			for (int x = 0; x < w; x++) {
				lastr += I.getSample(red, x, y);
				lastg += I.getSample(green, x, y);
				lastb += I.getSample(blue, x, y);

				Or.putSample(x+1, y+1, lastr);
				Og.putSample(x+1, y+1, lastg);
				Ob.putSample(x+1, y+1, lastb);
			}
		}
		// Column pass over all three tables, turning row prefix sums into 2D prefix sums.
		for (int x = 1; x <= w; x++) {
			int lastr = 0;
			int lastg = 0;
			int lastb = 0;
			for (int y = 1; y <= h; y++) {
				lastr += Or.getSample(x, y);
				Or.putSample(x, y, lastr);
				lastg += Og.getSample(x, y);
				Og.putSample(x, y, lastg);
				lastb += Ob.getSample(x, y);
				Ob.putSample(x, y, lastb);
			}
		}
		
		out[0] = Or;
		out[1] = Og;
		out[2] = Ob;
		
		return out;
	}
	
	
	public static int [] makeRandomizedColorMap(int n, int alpha) {
		// An unseeded Random gives different colors on each call.
		Random rand = new Random();
		int [] colormap = new int[n];
		
		for (int i = 0; i < n; i++) {
			// nextInt(255) yields 0..254 per channel.
			int r = rand.nextInt(255);
			int g = rand.nextInt(255);
			int b = rand.nextInt(255);
			
			// alpha goes in the top byte unmasked, so it should already be in 0..255.
			colormap[i] = (alpha << 24)|(r<<16)|(g<<8)|b;
		}
		
		return colormap;
	}
	
	/**
	 * Prints the file name, then returns null when loading throws. Where JIU loads no integer
	 * image, as for a file it cannot read, the AssertionError is not caught by that handler.
	 */
	public static Image3PixelAccess readViaJIUTo3D(String filename) {
		try {
			
			System.out.println(filename);
			
			// JIU picks the codec from the file; the result must be an IntegerImage so the adaptor
			// can expose it as a volume.
			PixelImage pi = ImageLoader.load(filename);
	
			if (!(pi instanceof IntegerImage)) {
				throw new AssertionError("Loaded image is not IntegerImage??? FATAL\n");
			}
	
			return new JIUIntegerImage_Image3PixelAccess_Adaptor((IntegerImage)pi);
		}
		catch (Exception e) {
			System.out.println("Exception when reading " + filename);
			e.printStackTrace();
			return null;
		}
	}
	
	// convenience method. all floats
	
	public static ScalarImageF3 readViaImageIO(String filename) {
		try {
			File srcFile = new File(filename);
			// An unreadable path ends the JVM with status 1 before any decoding.
			if(!srcFile.exists() || !srcFile.isFile() || !srcFile.canRead()) {
				System.out.println("Cannot read \"" + filename + "\"");
				System.exit(1);
			}

			return readViaImageIO(srcFile);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
			// Needed because Java requires a value on every path, even after System.exit.
			return null;
		}
	}
	
	// all floats
	public static ScalarImageF3 readViaImageIO(File srcFile) {
		ScalarImageF3 I = null;
		try {
	
			if(!srcFile.exists() || !srcFile.isFile() || !srcFile.canRead()) {
				System.out.println("Cannot read \"" + srcFile.getPath() + "\"");
				System.exit(1);
			}
	
			ImageReader imageReader = _getImageReader(srcFile);
			if(imageReader == null) {
				System.out.println("Cannot decode \"" + srcFile.getPath() + "\"");
				System.exit(1);
			}
	
			// Width and height come from image 0 only; every image in the file is assumed to share
			// them.
			int w = imageReader.getWidth(0);
			int h = imageReader.getHeight(0);
			// Each image in the file becomes one z slice; passing true lets the reader scan the
			// whole input to count them.
			int d = imageReader.getNumImages(true);
			
			System.out.println(w + "," + h + "," + d);
			
			I = new ScalarImageF3(w,h,d);
			
			// The returned volume's backing array, filled slice by slice.
			float [] Idata = I.getBuffer();
			float [] Ibuf = new float[w*h];
			
			for (int i = 0; i < d; i++) {
				BufferedImage srcImage = imageReader.read(i);				
				Raster r = srcImage.getData(); 
				// Only band 0 is read, so for color input the volume holds the first band.
				r.getSamples(0,0,w,h,0,Ibuf);
				// Slice i starts at offset i*w*h, so the buffer is x-fastest, then y, then z.
				System.arraycopy(Ibuf, 0, Idata, i*w*h, w*h);
			}
			// Only a stream input is closed here; when _getImageReader falls back to a File input,
			// nothing is closed.
			if (imageReader.getInput() instanceof ImageInputStream) {
				((ImageInputStream)imageReader.getInput()).close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		return I;
	}
	
	// all byte	
	public static ScalarImageB3 readViaImageIO_B3(String filename) {
		try {
			File srcFile = new File(filename);
			if(!srcFile.exists() || !srcFile.isFile() || !srcFile.canRead()) {
				System.out.println("Cannot read \"" + filename + "\"");
				System.exit(1);
			}

			return readViaImageIO_B3(srcFile);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
			return null;
		}
	}
	
	// all bytes
	public static ScalarImageB3 readViaImageIO_B3(File srcFile) {
		// Decodes to floats first, then narrows each voxel.
		ScalarImageF3 F = readViaImageIO(srcFile);
		
		ScalarImageB3 I = new ScalarImageB3(F.getWidth(), F.getHeight(), F.getDepth());
		
		for (int z = 0; z < F.getDepth(); z++) {
			for (int y = 0; y < F.getHeight(); y++) {
				for (int x = 0; x < F.getWidth(); x++) {
					// The float is converted to int and then to byte, so 200.7 becomes 200 and
					// then -56 as a signed byte.
					I.setPixelAt(x, y, z, (byte)F.getPixelFloat(x,y,z));
				}
			}
		}
		
		return I;
	} 

	/**
	 * Rewrites a byte volume in place from a spec such as "3-7,5-0", which maps 3 to 7 and 5 to 0
	 * and leaves all other values unchanged.
	 */
	public static void remapBytes(Image3PixelAccess image, String remapSpec) {
		if (!(image instanceof ScalarImageB3)) {
			throw new AssertionError("image must be uchar\n");
		}
		
		ScalarImageB3 I = (ScalarImageB3)image;
		
		// The spec "0" means no change and returns before parsing.
		if (remapSpec.equals("0")) {
			return; // presume identity map
		}
		
		// parse remapSpec
		TIntIntHashMap map = new TIntIntHashMap();
		
		String [] vals = remapSpec.split(",");
		
		for (int i = 0 ; i < vals.length; i++) {
			// Each entry needs a from-to pair. A negative number cannot be written because '-'
			// splits the pair, and non-numeric text makes parseInt throw NumberFormatException.
			String [] m = vals[i].split("-");
			int from = Integer.parseInt(m[0]);
			int to = Integer.parseInt(m[1]);
			
			// A repeated from value keeps the last mapping given.
			map.put(from, to);
		}
		
		int xd = image.getWidth();
		int yd = image.getHeight();
		int zd = image.getDepth();
		
		for (int z = 0; z < zd; z++) {
			for (int y = 0; y < yd; y++) {
				for (int x = 0; x < xd; x++) {
					int v = I.getPixelInt(x, y, z);
					if (map.contains(v)) {
						I.setPixelAt(x, y, z, map.get(v));
					}
				}
			}
		}
	}
	
	/**
	 * buf holds one unsigned byte per pixel, row by row, with w bytes per row.
	 */
	public static void writeGrayViaImageIO(byte [] buf, int w, int h, String fn, String ftype) {
		DataBufferByte dbi = new DataBufferByte(buf, w*h);
		
		// A single band taking the whole byte, with a scanline stride of w.
		SinglePixelPackedSampleModel sppsm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, w, new int[]{0Xff});
		
		Raster r = Raster.createRaster(sppsm, dbi, new Point(0,0));
		
		BufferedImage I1 = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		
		I1.setData(r);
		
		try {
			// ftype is an ImageIO format name; an IOException is printed and not rethrown.
			ImageIO.write(I1, ftype, new File(fn));
		} catch (IOException e) {
			System.err.println(e);
		}
	}
	
	/**
	 * Writes a binary PGM: the text header gives type P5, width, height and maximum value 255,
	 * followed by w*h raw bytes.
	 */
	public static void writePGM(byte [] buf, int w, int h, String fn) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(fn);
			// The FileWriter and the DataOutputStream share fos's file descriptor, so header text
			// and pixel bytes land in one file in the order written.
			FileWriter fw = new FileWriter(fos.getFD());
			DataOutputStream dos = new DataOutputStream(fos);
			PrintWriter pw = new PrintWriter(fw);
			
			pw.printf("P5\n%d %d\n255\n", w, h);
			// the header must reach the file before the raw pixel data
			pw.flush();
			
			// The DataOutputStream is unbuffered, so these bytes go straight to fos.
			dos.write(buf, 0, w*h);
			
			// Closing fos releases the shared descriptor.
			fos.close();
			
		} catch (FileNotFoundException e) {
			System.err.println("IOException while trying to writePGM");
			return;
		} catch (IOException e) {
			System.err.println("IOException while trying to writePGM");
			return;
		}
	}
	
	/**
	 * For every voxel inside mask M with label l, writes one line per face neighbour that is also
	 * in M with label l: the voxel's value minus the neighbour's. Each such pair is written twice
	 * with opposite signs; adjacent values 5 and 8 give -3 and 3.
	 */
	public static void writeDelIDataForLabel_F(Image3PixelAccess I, Image3PixelAccess L, Image3PixelAccess M, int l, String fn) {
		PrintStream out = null;
		try {
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		for (int z = 0; z < I.getDepth(); z++) {
			for (int y = 0; y < I.getHeight(); y++) {
				for (int x = 0; x < I.getWidth(); x++) {
					
					if (M.getPixelInt(x, y, z) == 0) {
						continue;
					}
					if (L.getPixelInt(x, y, z) != l) { 
						continue;
					}
					
					int xx = x - 1; int yy = y; int zz = z;
					if (xx >= 0 && 
							(M.getPixelInt(xx,yy,zz) != 0) &&
							L.getPixelInt(xx, yy, zz) == l) {
						// %f prints six decimals in the default locale.
						out.printf("%f\n",I.getPixelFloat(x,y,z)-I.getPixelFloat(xx,yy,zz));
					}
					
					xx = x + 1; yy = y; zz = z;
					if (xx < I.getWidth() && 
							(M.getPixelInt(xx,yy,zz) != 0) &&
							L.getPixelInt(xx, yy, zz) == l) {
						out.printf("%f\n",I.getPixelFloat(x,y,z)-I.getPixelFloat(xx,yy,zz));
					}
					
					xx = x; yy = y-1; zz = z;
					if (yy >= 0 &&
							(M.getPixelInt(xx,yy,zz) != 0) &&
							L.getPixelInt(xx, yy, zz) == l) {
						out.printf("%f\n",I.getPixelFloat(x,y,z)-I.getPixelFloat(xx,yy,zz));
					}
					
					xx = x; yy = y+1; zz = z;
					if (yy < I.getHeight() &&
							(M.getPixelInt(xx,yy,zz) != 0) &&
							L.getPixelInt(xx, yy, zz) == l) {
						out.printf("%f\n",I.getPixelFloat(x,y,z)-I.getPixelFloat(xx,yy,zz));
					}
					
					xx = x; yy = y; zz = z-1;
					if (zz >= 0 && 
							(M.getPixelInt(xx,yy,zz) != 0) &&
							L.getPixelInt(xx, yy, zz) == l) {
						out.printf("%f\n",I.getPixelFloat(x,y,z)-I.getPixelFloat(xx,yy,zz));
					}
					
					xx = x; yy = y; zz = z+1;
					if (zz < I.getDepth() && 
							(M.getPixelInt(xx,yy,zz) != 0) &&
							L.getPixelInt(xx, yy, zz) == l) {
						out.printf("%f\n",I.getPixelFloat(x,y,z)-I.getPixelFloat(xx,yy,zz));
					}
						
				}
			}
		}
		
		out.close();
	}
	
	/**
	 * Writes the value of every voxel labelled l, one per line, in z, y, x order.
	 */
	public static void writePixelDataForLabel_F(Image3PixelAccess I, Image3PixelAccess L, int l, String fn) {
		PrintStream out = null;
		
		try {
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		for (int z = 0; z < I.getDepth(); z++) {
			for (int y = 0; y < I.getHeight(); y++) {
				for (int x = 0; x < I.getWidth(); x++) {
					if (L.getPixelInt(x, y, z) != l) {
						continue;
					}
					else {
						out.printf("%f\n",I.getPixelFloat(x,y,z));
					}
				}
			}
		}
		
		out.close();
	}
	
	/**
	 * Same as the three-argument version, but voxels where M is zero are skipped even when
	 * labelled l.
	 */
	public static void writePixelDataForLabel_F(Image3PixelAccess I, Image3PixelAccess L, Image3PixelAccess M, int l, String fn) {
		PrintStream out = null;
		
		try {
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		for (int z = 0; z < I.getDepth(); z++) {
			for (int y = 0; y < I.getHeight(); y++) {
				for (int x = 0; x < I.getWidth(); x++) {
					if (M.getPixelInt(x,y,z) == 0 ||
							L.getPixelInt(x, y, z) != l) {
						continue;
					}
					else {
						out.printf("%f\n",I.getPixelFloat(x,y,z));
					}
				}
			}
		}
		
		out.close();
	}
	
	/**
	 * Writes differences across the boundary between labels l1 and l2 inside mask M. Only the +x,
	 * +y and +z neighbours are checked, so each adjacent pair is written once, from its
	 * lower-coordinate voxel.
	 */
	public static void writeTwoClassDelIDataForLabel_F(Image3PixelAccess I, Image3PixelAccess L, Image3PixelAccess M, int l1, int l2, String fn) {
		PrintStream out = null;
		try {
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		for (int z = 0; z < I.getDepth(); z++) {
			for (int y = 0; y < I.getHeight(); y++) {
				for (int x = 0; x < I.getWidth(); x++) {
					
					if (M.getPixelInt(x, y, z) == 0) {
						continue;
					}
					
					// lB is the label the neighbour must carry: the other of the two classes.
					int lB = 0;
					
					// When l1 equals l2 this branch always wins, and the method writes forward
					// differences within that single label.
					if (L.getPixelInt(x, y, z) == l1) {
						lB = l2;
					}
					else if (L.getPixelInt(x, y, z) == l2) {
						lB = l1;
					}
					else  {
						continue;
					}
					
					int xx = x + 1; int yy = y; int zz = z;
					if (xx < I.getWidth() && 
							(M.getPixelInt(xx,yy,zz) != 0) &&
							L.getPixelInt(xx, yy, zz) == lB) {
						// The sign follows which class sits at the lower coordinate: current voxel
						// minus neighbour.
						out.printf("%f\n",I.getPixelFloat(x,y,z)-I.getPixelFloat(xx,yy,zz));
					}
					
					xx = x; yy = y + 1; zz = z;
					if (yy < I.getHeight() &&
							(M.getPixelInt(xx,yy,zz) != 0) &&
							L.getPixelInt(xx, yy, zz) == lB) {
						out.printf("%f\n",I.getPixelFloat(x,y,z)-I.getPixelFloat(xx,yy,zz));
					}
					
					xx = x; yy = y; zz = z + 1;
					if (zz < I.getDepth() &&
							(M.getPixelInt(xx,yy,zz) != 0) &&
							L.getPixelInt(xx, yy, zz) == lB) {
						out.printf("%f\n",I.getPixelFloat(x,y,z)-I.getPixelFloat(xx,yy,zz));
					}
						
				}
			}
		}
		
		out.close();
		
		
		
	}
		
	/**
	 * Colors a label image with random opaque colors, one per gray level from 0 to the largest
	 * value present. Colors change on every call.
	 */
	public static void writeViaImageIO_GraytoGenRandomLUT(byte [] buf, int w, int h, String fn, String ftype) {
		int [] ibuf = new int[w*h];
		
		// extract the number of gray levels. 
		// This assumes that 0 is also a valid index
		int n = 0;
		for (int i = 0; i < w*h; i++) {
			if ((buf[i] & 0xff) > n) {
				// The & 0xff reads bytes as unsigned, so byte -1 counts as 255.
				n = buf[i] & 0xff;
			}
		}
	
		// For a maximum of 4 this gives a table of 5 colors, indices 0..4.
		n++; // include 0
		
		int [] LUT = makeRandomizedColorMap(n, 255);
		
		for (int i = 0; i < w*h; i++) {
			ibuf[i] = LUT[buf[i] & 0xff];
		}
		
		DataBufferInt dbi = new DataBufferInt(ibuf, w*h);
		
		SinglePixelPackedSampleModel sppsm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, w, h, w, new int[]{0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000});
		
		Raster r = Raster.createRaster(sppsm, dbi, new Point(0,0));
		
		BufferedImage I1 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		
		I1.setData(r);
		
		try {
			ImageIO.write(I1, ftype, new File(fn));
		} catch (IOException e) {
			System.err.println(e);
		}
	}
	
	/**
	 * int version of the random-color writer; every entry of buf must be non-negative, since each
	 * one indexes the color table directly.
	 */
	public static void writeViaImageIO_GraytoGenRandomLUT(int [] buf, int w, int h, String fn, String ftype) {
		int [] ibuf = new int[w*h];
		
		// extract the number of gray levels. 
		// This assumes that 0 is also a valid index
		int n = 0;
		for (int i = 0; i < w*h; i++) {
			if (buf[i] > n) {
				n = buf[i];
			}
		}
	
		n++; // include 0
		
		int [] LUT = makeRandomizedColorMap(n, 255);
		
		for (int i = 0; i < w*h; i++) {
			ibuf[i] = LUT[buf[i]];
		}
		
		DataBufferInt dbi = new DataBufferInt(ibuf, w*h);
		
		SinglePixelPackedSampleModel sppsm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, w, h, w, new int[]{0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000});
		
		Raster r = Raster.createRaster(sppsm, dbi, new Point(0,0));
		
		BufferedImage I1 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		
		I1.setData(r);
		
		try {
			ImageIO.write(I1, ftype, new File(fn));
		} catch (IOException e) {
			System.err.println(e);
		}
	}
	
	
	/**
	 * Writes slice z=0 only, as 8-bit gray, to fileprefix.filetype.
	 */
	public static void writeViaImageIO_Gray2D(ScalarImageF3 I1, float scale, String fileprefix, String filetype) {
		byte [] buf = new byte[I1.getWidth()*I1.getHeight()];
		
		for (int y = 0 ; y < I1.getHeight(); y++) {
			for (int x = 0; x < I1.getWidth(); x++) {
				// Each value is scaled, then cast to byte; 0.5 with scale 255 gives 127.5, stored
				// as 127.
				buf[y*I1.getWidth()+x] = (byte)(I1.getPixelValueAt(x, y, 0)*scale);
			}
		}
	
		DataBufferByte dbi = new DataBufferByte(buf, I1.getWidth()*I1.getHeight());
		
		SinglePixelPackedSampleModel sppsm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_BYTE, I1.getWidth(), I1.getHeight(), I1.getWidth(), new int[]{0xFF});
			
		Raster r = Raster.createRaster(sppsm, dbi, new Point(0,0));
			
		BufferedImage I2 = new BufferedImage(I1.getWidth(), I1.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		
		I2.setData(r);

		try {
			ImageIO.write(I2, filetype, new File(fileprefix + "." + filetype));
		} catch (IOException e) {
			System.err.println(e);
		}
	}
	
	/**
	 * LUT must have an entry for every unsigned byte value that occurs in buf, so up to 256
	 * entries, each packed as ARGB.
	 */
	public static void writeViaImageIO_GraytoColor(byte [] buf, int w, int h, String fn, String ftype, int [] LUT) {
		int [] ibuf = new int[w*h];
		
		for (int i = 0; i < w*h; i++) {
			ibuf[i] = LUT[buf[i] & 0xff];
		}
		
		DataBufferInt dbi = new DataBufferInt(ibuf, w*h);
		
		SinglePixelPackedSampleModel sppsm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, w, h, w, new int[]{0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000});
		
		Raster r = Raster.createRaster(sppsm, dbi, new Point(0,0));
		
		BufferedImage I1 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		I1.setData(r);
		
		try {
			ImageIO.write(I1, ftype, new File(fn));
		} catch (IOException e) {
			System.err.println(e);
		}
	}
	
	/**
	 * Each value in buf indexes LUT directly, so all must be non-negative and below LUT.length.
	 */
	public static void writeViaImageIO_GraytoColor(int [] buf, int w, int h, String fn, String ftype, int [] LUT) {
		int [] ibuf = new int[w*h];
		
		for (int i = 0; i < w*h; i++) {
			ibuf[i] = LUT[buf[i]];
		}
		
		DataBufferInt dbi = new DataBufferInt(ibuf, w*h);
		
		SinglePixelPackedSampleModel sppsm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, w, h, w, new int[]{0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000});
		
		Raster r = Raster.createRaster(sppsm, dbi, new Point(0,0));
		
		BufferedImage I1 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		I1.setData(r);
		
		try {
			ImageIO.write(I1, ftype, new File(fn));
		} catch (IOException e) {
			System.err.println(e);
		}
	}	
	
	/**
	 * Saves as PNG through JIU; the finally block closes the codec even when processing throws.
	 */
	public static void writeViaJIU(IntegerImage I, String fn) {
		PNGCodec codec = new PNGCodec();
		try {
			codec.setFile(fn, CodecMode.SAVE);
			codec.setImage(I);
			codec.process();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			codec.close();
		}
	}
	
	/**
	 * Saves the JIU image wrapped by the adaptor rather than reading it voxel by voxel.
	 */
	public static void writeViaJIU(JIUIntegerImage_Image3PixelAccess_Adaptor I, String fn) {
		IntegerImage II = I.getUnderlyingImage();
		
		PNGCodec codec = new PNGCodec();
		try {
			codec.setFile(fn, CodecMode.SAVE);
			codec.setImage(II);
			codec.process();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			codec.close();
		}
	}
	
	// write an orthogonal slice
	public static void writeViaJIU(Image3PixelAccess I, String fn, int axis, int slice) {
		int w = I.getWidth();
		int h = I.getHeight();
		int d = I.getDepth();
		
		MemoryGray8Image G;
		
		if (axis == 0) {
			int ww = w;
			int hh = h;
			
			G = new MemoryGray8Image(ww,hh);
			
			for (int y = 0; y < hh; y++) {
				for (int x = 0; x < ww; x++) {
					int v = I.getPixelInt(x, y, slice);
					// Values go into an 8-bit gray image; how larger values are stored is up to
					// putSample.
					G.putSample(x,y,v);
				}
			}
		}
		else if (axis == 1) {
			int ww = d;
			int hh = h;
			
			G = new MemoryGray8Image(ww,hh);
			
			for (int y = 0; y < hh; y++) {
				for (int x = 0; x < ww; x++) {
					int v = I.getPixelInt(slice, y, x);
					G.putSample(x,y,v);
				}
			}
		}
		else {
			int ww = w;
			int hh = d;
			
			G = new MemoryGray8Image(ww,hh);
			
			for (int y = 0; y < hh; y++) {
				for (int x = 0; x < ww; x++) {
					int v = I.getPixelInt(x, slice, y);
					G.putSample(x,y,v);
				}
			}
		}
		
		PNGCodec codec = new PNGCodec();
		try {
			codec.setFile(fn, CodecMode.SAVE);
			codec.setImage(G);
			codec.process();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			codec.close();
		}
	}
	
	/**
	 * Writes every float in buffer order as 4 big-endian bytes, with no header, so a reader must
	 * know the dimensions. An IOException is rethrown as an AssertionError.
	 */
	public static void writeRaw(ScalarImageF3 I, String FN) {
		try {
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FN)));

			float [] buf = I.getBuffer();

			for (int i = 0 ; i < buf.length; i++) {
				dos.writeFloat(buf[i]);
			}

			dos.close();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Looks for a reader three ways: by probing a file image stream, then by passing the File
	 * itself, then by the file name's suffix. The first reader found gets the input that matched.
	 */
	private static ImageReader _getImageReader(File file) throws IOException {
		Object input = new FileImageInputStream(file);
		Object origInput = input;
		Iterator iter = ImageIO.getImageReaders(input);
		if (!iter.hasNext()) {
			input = file;
			iter = ImageIO.getImageReaders(input);
			if (!iter.hasNext()) {
				// Suffix lookup goes back to the stream as input. For "scan.hdr" the suffix is
				// "hdr"; a name with no dot keeps the empty iterator and returns null.
				input = origInput;
				String temp = file.getName();
				String[] strings = temp.split("\\.");
				if (strings.length > 1) {
					iter = ImageIO.getImageReadersBySuffix(strings[strings.length-1]);
				}
				if (!iter.hasNext()) {
					return null;
				}
			}
		}
		ImageReader imageReader = (ImageReader) iter.next();
		imageReader.setInput(input);
		return imageReader;
	}

	/**
	 * Finds the writer paired with the reader and sets its output from the provider's first
	 * acceptable output type: one stream to baseFileName, or a Vector of two streams to
	 * baseFileName.hdr and baseFileName.img.
	 */
	private static ImageWriter _getImageWriter(ImageReader imageReader,
											   String baseFileName) throws IOException {
		ImageWriter imageWriter = ImageIO.getImageWriter(imageReader);
		if (imageWriter == null) return null;
		ImageWriterSpi writerSpi = imageWriter.getOriginatingProvider();
		Class[] outputTypes = writerSpi.getOutputTypes();
		for (int i=0 ; i<outputTypes.length ; i++) {
			if (outputTypes[i] == ImageOutputStream.class) {
				File outputFile = new File(baseFileName);
				imageWriter.setOutput(new FileImageOutputStream(outputFile));
				return(imageWriter);
			}
			else if (outputTypes[i] == Vector.class) {
				Vector outputStreams = new Vector();
				File hdrFile = new File(baseFileName+".hdr");
				File imgFile = new File(baseFileName+".img");
				outputStreams.add(new FileImageOutputStream(hdrFile));
				outputStreams.add(new FileImageOutputStream(imgFile));
				imageWriter.setOutput(outputStreams);
				return(imageWriter);
			}
		}
		return null;
	}

	/**
	 * Same output selection as _getImageWriter, but the writer is found by the format name
	 * "analyze".
	 */
	private static ImageWriter _getAnalyzeImageWriter(String baseFileName) throws IOException {
	    Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("analyze");
	    if(!it.hasNext()) {
	        System.err.println("Could not find the Analyze PLUGIN for writing...");
	        return null;
	    }

	    ImageWriter imageWriter = it.next();

	    if(imageWriter == null) return null;

	    ImageWriterSpi writerSpi = imageWriter.getOriginatingProvider();
	    Class[] outputTypes = writerSpi.getOutputTypes();

	    for (int i = 0; i < outputTypes.length; i++) {
	        if(outputTypes[i] == ImageOutputStream.class) {
	            File outputFile = new File(baseFileName);
	            imageWriter.setOutput(new FileImageOutputStream(outputFile));
	            return(imageWriter);
	        }
	        else if (outputTypes[i] == Vector.class) {
	            Vector outputStreams = new Vector();
	            File hdrFile = new File(baseFileName+".hdr");
	            File imgFile = new File(baseFileName+".img");
	            outputStreams.add(new FileImageOutputStream(hdrFile));
	            outputStreams.add(new FileImageOutputStream(imgFile));
	            imageWriter.setOutput(outputStreams);
	            return(imageWriter);
	        }
	    }
	    return null;
	}
	
	public static void displayMetadata(Node root) {
        displayMetadata(root, 0);
    }

    /**
     * Two spaces per nesting level.
     */
    static void indent(int level) {
        for (int i = 0; i < level; i++)
            System.out.print("  ");
    }

    /**
     * Prints the DOM tree as indented XML-like text, recursing in child order. Nodes without
     * children print as self-closing tags, and non-element nodes print their DOM node name, such
     * as "#text".
     */
    static void displayMetadata(Node node, int level) {
        // print open tag of element
        indent(level);
        System.out.print("<" + node.getNodeName());
        NamedNodeMap map = node.getAttributes();
        // getAttributes returns null for nodes that are not elements, so those print no
        // attributes.
        if (map != null) {
            // print attribute values
            int length = map.getLength();
            for (int i = 0; i < length; i++) {
                Node attr = map.item(i);
                System.out.print(" " + attr.getNodeName() +
                                 "=\"" + attr.getNodeValue() + "\"");
            }
        }
        
        Node child = node.getFirstChild();
        if (child == null) {
            // no children, so close element and return
            System.out.println("/>");
            return;
        }
        
        // children, so close current tag
        System.out.println(">");
        while (child != null) {
            // print children recursively
            displayMetadata(child, level + 1);
            child = child.getNextSibling();
        }
        
        // print close tag of element
        indent(level);
        System.out.println("</" + node.getNodeName() + ">");    
    }
}
