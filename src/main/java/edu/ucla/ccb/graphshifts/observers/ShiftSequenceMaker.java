/*
 * Builds a PNG movie of the segmentation by blending one slice of a grayscale volume with colored
 * labels every interval shifts. The constructor loads a color per label from a lookup table, with
 * random colors as the fallback. Each qualifying shiftTaken reads the top layer's labeling, fills
 * the reused RGB buffer pixel by pixel through setRGBSample, and saves it with writeImage.
 */
package edu.ucla.ccb.graphshifts.observers;

import edu.ucla.ccb.graphshifts.graphs.HardGraphHierarchy;
import edu.ucla.ccb.graphshifts.image.Image3PixelAccess;
import edu.ucla.ccb.graphshifts.image.ImageUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import net.sourceforge.jiu.codecs.CodecMode;
import net.sourceforge.jiu.codecs.InvalidFileStructureException;
import net.sourceforge.jiu.codecs.PNGCodec;
import net.sourceforge.jiu.codecs.UnsupportedCodecModeException;
import net.sourceforge.jiu.codecs.UnsupportedTypeException;
import net.sourceforge.jiu.codecs.WrongFileFormatException;
import net.sourceforge.jiu.data.MemoryRGB24Image;
import net.sourceforge.jiu.ops.MissingParameterException;
import net.sourceforge.jiu.ops.OperationFailedException;

public class ShiftSequenceMaker implements GraphShiftsObserver
{
	Image3PixelAccess image;
	float transparency;
	int slice;
	String path;
	MemoryRGB24Image RGB;
	int[] cmap;
	/**
	 * A value of 0 would make the modulo in shiftTaken throw ArithmeticException.
	 */
	int interval=50;
	
	public ShiftSequenceMaker(Image3PixelAccess image,float transparency,String path,int numberOfColors)
	{
		this(image,0,transparency,path,numberOfColors,50);
	}
	
	public ShiftSequenceMaker(Image3PixelAccess image,int slice,float transparency,String path,int numberOfColors)
	{
		this(image,slice,transparency,path,numberOfColors,50);
	}
	
	public ShiftSequenceMaker(Image3PixelAccess image,int slice,float transparency,String path,int numberOfColors,int interval)
	{
		this.image = image;
		this.slice = slice;
		this.transparency = transparency;
		this.path = path;
		this.interval = interval;
		RGB = new MemoryRGB24Image(image.getWidth(),image.getHeight());
		try (BufferedReader reader = new BufferedReader(
				new FileReader("/data/shared-lonidata/labels/subcortical.lut")))
		{
			cmap = new int[numberOfColors];
			// For example, transparency 0.5 gives alpha 127, stored in the top byte of each packed
			// color.
			int alpha = (int)(transparency*255.f);
			for (int i=0; i<numberOfColors; i++)
			{
				String line = reader.readLine();
				// Each line is split on whitespace and columns 1 to 3 are read as red, green and
				// blue; column 0 is skipped.
				String[] values = line.split("\\s");
				int r = Integer.parseInt(values[1]);
				int g = Integer.parseInt(values[2]);
				int b = Integer.parseInt(values[3]);
				cmap[i] = (alpha<<24) | (r<<16) | (g<<8) | (b);	
			}
		}
		catch(Exception e)
		{
			System.err.println("non-fatal error in trying to load the subcortical lookup table.\n");
			System.err.println("generating a random one instead. Error info follows\n");
			e.printStackTrace();
			// A missing file, a short file (readLine returns null) or a bad number all land here
			// and replace the table with random colors.
			cmap = ImageUtilities.makeRandomizedColorMap(numberOfColors, 255);
		}
	}
	
	/**
	 * Mixes the gray voxel and each color channel linearly; alpha 0.25, voxel 200 and red 100 give
	 * 0.75*200 + 0.25*100 = 175. The packed alpha byte is ignored.
	 */
	public void setRGBSample(int packed,int voxel,float alpha,int x,int y)
	{
		int sample;
		sample = (int)((1.f-alpha)*voxel + alpha*((0xff0000&packed)>>16));
		RGB.putSample(0,x,y,sample);
		sample = (int)((1.f-alpha)*voxel + alpha*((0xff00&packed)>>8));
		RGB.putSample(1,x,y,sample);
		sample = (int)((1.f-alpha)*voxel + alpha*((0xff&packed)));
		RGB.putSample(2,x,y,sample);
	}
	
	@Override
	public void shiftBegin() 
	{
	}

	@Override
	public void shiftEnd() 
	{
	}

	@Override
	public void shiftTaken(int shiftNumber, int shiftLevel, int shiftFrom,
			int shiftTo, float shiftWeight, HardGraphHierarchy graphHierarchy,Object shifter) 
	{
		// With the default interval of 50, shifts 0, 50, 100 and so on produce frames.
		if (shiftNumber%interval==0)
		{
			int[] labels = graphHierarchy.getLabelingFromLevel(graphHierarchy.getNumberOfLayers()-1);
	
			int w = image.getWidth();
			int h = image.getHeight();
			int wh = w *h;
			for(int y=0; y<h; y++)
			{
				for (int x=0; x<w; x++)
				{
					// Labels are stored with x varying fastest, then y, then slice; each label
					// must be below numberOfColors to index cmap.
					int label = labels[slice*wh + y*w + x];
					int voxel = image.getPixelInt(x, y, slice);
					setRGBSample(cmap[label], voxel, transparency, x, y);
				}
			}
			// path is a format pattern, so "frame%05d.png" at shift 50 gives "frame00050.png".
			this.writeImage(String.format(path, shiftNumber));
		}
	}

	/**
	 * Failures are printed rather than thrown, so a run continues after a failed save, and the
	 * codec is closed in every case.
	 */
	public void writeImage(String path)
	{
		PNGCodec codec = new PNGCodec();
		try
		{
			codec.setFile(path, CodecMode.SAVE);
			codec.setImage(RGB);
			codec.process();
		} catch (UnsupportedCodecModeException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();	
		} catch (InvalidFileStructureException e)
		{
			e.printStackTrace();
		} catch (MissingParameterException e)
		{
			e.printStackTrace();
		} catch (UnsupportedTypeException e)
		{
			e.printStackTrace();
		} catch (WrongFileFormatException e)
		{
			e.printStackTrace();
		} catch (OperationFailedException e)
		{
			e.printStackTrace();
		} finally
		{
			codec.close();
		}
	}
}
