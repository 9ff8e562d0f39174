/*
 * Holds a 3-D volume of int voxels in one flat DataBufferInt, with x varying fastest, then y, then
 * z, so voxel (x, y, z) is at index z*wh + y*width + x. Three families of sample models and
 * rasters view that same buffer as XY slices (one per z), XZ slices (one per y) and ZY slices (one
 * per x) without copying. getSlice renders the slice chosen by sliceOrientation into a reused
 * 8-bit gray image, or into a packed ARGB image once applyColormap has turned the voxels into
 * colours. A cached min/max range drives gray scaling; it is filled lazily or by makeImageStatic,
 * which also makes setPixelAt and setData ignore writes.
 */
package edu.ucla.ccb.graphshifts.image;

import edu.ucla.ccb.graphshifts.Segmentation;
import edu.ucla.ccb.graphshifts.data.Point3D;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class ScalarImageI3 implements Image3PixelAccess, Cloneable, Segmentation {

    protected int width;

    protected int height;

    protected int depth;

    /**
     * Voxels per z plane, the stride between consecutive XY slices in every index formula here.
     */
    protected int wh;

    /**
     * Cached smallest voxel value; Integer.MAX_VALUE marks it as not yet computed, which
     * getMinValue checks. Writes through setPixelAt, setData or copyFrom do not refresh it.
     */
    private int minVal_ = Integer.MAX_VALUE;

    /**
     * Cached largest voxel value, with Integer.MIN_VALUE as its not-computed marker.
     */
    private int maxVal_ = Integer.MIN_VALUE;

    /**
     * The voxel store shared by every slice raster, so a write through any raster changes the
     * voxel, and the reverse.
     */
    protected DataBufferInt buffer;

    /**
     * Views the volume as a width by height image whose depth bands are the z planes, band z
     * starting at z * wh.
     */
    protected ComponentSampleModel sampleModelXY;

    /**
     * Views the volume as a width by depth image whose rows step by wh, one per z, with one band
     * per y starting at y * width.
     */
    protected ComponentSampleModel sampleModelXZ;

    /**
     * Views the volume as a depth by height image whose pixels step by wh along z and whose rows
     * step by width along y, with one band per x offset by x.
     */
    protected ComponentSampleModel sampleModelZY;

    protected SampleModel[] sampleModelsXY;

    protected SampleModel[] sampleModelsXZ;

    protected SampleModel[] sampleModelsZY;

    /**
     * One single-band raster per z over the shared buffer; rastersXZ is indexed by y and rastersZY
     * by x.
     */
    protected WritableRaster[] rastersXY;

    protected WritableRaster[] rastersXZ;

    protected WritableRaster[] rastersZY;

    /**
     * Display image for XY slices; getSlice overwrites and returns this same object on each call,
     * so a caller holding it sees later renders.
     */
    protected BufferedImage imageXY;

    protected BufferedImage imageXZ;

    protected BufferedImage imageZY;

    /**
     * Gray rasters of the display images; initializePackedARGBBuffers sets them to null.
     */
    protected WritableRaster imageXYRaster;

    protected WritableRaster imageXZRaster;

    protected WritableRaster imageZYRaster;

    // for dealing with stupid arb packed int argb images
    protected DataBufferInt imageXYbuffer;

    protected DataBufferInt imageXZbuffer;

    protected DataBufferInt imageZYbuffer;

    protected IndexColorModel colorModel = null;

    /**
     * Index of the slice most recently rendered by getSlice in each orientation; -1 until one has
     * been.
     */
    protected int lastXYSlice = -1;

    protected int lastXZSlice = -1;

    protected int lastZYSlice = -1;

    /**
     * When true, setPixelAt and setData ignore writes; applyColormap and copyFrom still write.
     */
    private boolean imageIsStaticBool = false;

    /**
     * Set by applyColormap: the voxels now hold ARGB colours, and getSlice copies them instead of
     * scaling.
     */
    private boolean imageIsARGBPacked = false;

    /**
     * 0 selects XY slices indexed by z, 1 ZY slices indexed by x, and 2 XZ slices indexed by y, as
     * used by getSlice and getNumberOfSlices.
     */
    private int sliceOrientation = 0;

    // this is for working with colormaps....

    protected boolean hasColormap = false;

    protected Colormap theColormap = null;

    /**
     * Affects only XY gray rendering: true scales each slice by its own range, false by the cached
     * global range.
     */
    protected boolean scaleBySlice = true;

    /**
     * Voxel (x, y, z) is read from data[z*w*h + y*w + x], so data must hold at least w*h*d ints in
     * that order.
     */
    public ScalarImageI3( int w, int h, int d, int [] data )
    {
        // usually a bad idea to make direct referencea to array, but what the
        // heck.
        this.width = w;
        height = h;
        depth = d;
        wh = width * height;

        buffer = new DataBufferInt( data, w * h * d );

        initializeBuffers( w, h, d );
    }

    /**
     * Starts with every voxel zero, as a new int buffer is.
     */
    public ScalarImageI3( int w, int h, int d )
    {
        width = w;
        height = h;
        depth = d;
        wh = width * height;

        buffer = new DataBufferInt( w * h * d );
        initializeBuffers( w, h, d );
    }

    /**
     * All three views address the same element. For w=4, h=3, d=2 (wh=12), voxel (1,2,1) is at
     * 12+8+1=21: XY band 1 at (1,2); XZ band 2 at (1,1), giving 2*4 + 1*12 + 1; ZY band 1 at
     * (1,2), giving 1 + 1*12 + 2*4.
     */
    private void initializeBuffers( int w, int h, int d )
    {

        // FIXME- generalize over storage type

        int [] bandOffsets = new int[d];

        for ( int i = 0; i < d; i++ ) {
            bandOffsets[ i ] = i * wh;
        }

        sampleModelXY = new ComponentSampleModel( DataBuffer.TYPE_INT, w, h, 1,
                w, bandOffsets );

        bandOffsets = new int[h];

        for ( int i = 0; i < h; i++ ) {
            bandOffsets[ i ] = i * w;
        }

        sampleModelXZ = new ComponentSampleModel( DataBuffer.TYPE_INT, w, d, 1,
                wh, bandOffsets );

        bandOffsets = new int[w];

        for ( int i = 0; i < w; i++ ) {
            bandOffsets[ i ] = i;
        }

        sampleModelZY = new ComponentSampleModel( DataBuffer.TYPE_INT, d, h,
                wh, w, bandOffsets );

        // extract sub sample models

        int [] band = new int[1];

        // Each subset model keeps one band, so every slice becomes an ordinary single-band image
        // whose sample 0 is the voxel.
        sampleModelsXY = new ComponentSampleModel[d];

        for ( int i = 0; i < d; i++ ) {
            band[ 0 ] = i;
            sampleModelsXY[ i ] = sampleModelXY.createSubsetSampleModel( band );
        }

        sampleModelsXZ = new ComponentSampleModel[h];

        for ( int i = 0; i < h; i++ ) {
            band[ 0 ] = i;
            sampleModelsXZ[ i ] = sampleModelXZ.createSubsetSampleModel( band );
        }

        sampleModelsZY = new ComponentSampleModel[w];

        for ( int i = 0; i < w; i++ ) {
            band[ 0 ] = i;
            sampleModelsZY[ i ] = sampleModelZY.createSubsetSampleModel( band );
        }

        // extract raster slices

        rastersXY = new WritableRaster[d];

        // A null origin places each raster at (0,0); the rasters wrap the shared buffer and copy
        // no data.
        for ( int i = 0; i < d; i++ ) {
            rastersXY[ i ] = Raster.createWritableRaster(
                    sampleModelsXY[ i ], buffer, null );
        }

        rastersXZ = new WritableRaster[h];

        for ( int i = 0; i < h; i++ ) {
            rastersXZ[ i ] = Raster.createWritableRaster(
                    sampleModelsXZ[ i ], buffer, null );
        }
        rastersZY = new WritableRaster[w];

        for ( int i = 0; i < w; i++ ) {
            rastersZY[ i ] = Raster.createWritableRaster(
                    sampleModelsZY[ i ], buffer, null );
        }

        // The gray display images get their own byte storage, which getSlice fills.
        imageXY = new BufferedImage( w, h, BufferedImage.TYPE_BYTE_GRAY );
        imageXZ = new BufferedImage( w, d, BufferedImage.TYPE_BYTE_GRAY );
        imageZY = new BufferedImage( d, h, BufferedImage.TYPE_BYTE_GRAY );

        imageXYRaster = imageXY.getRaster();
        imageXZRaster = imageXZ.getRaster();
        imageZYRaster = imageZY.getRaster();

    }

    /**
     * Replaces the three display images with packed ARGB images of the same slice sizes, each over
     * its own int buffer, and sets the gray rasters to null; getSlice does not reach those rasters
     * once imageIsARGBPacked is set.
     */
    private void initializePackedARGBBuffers()
    {
        // Masks for the red, green, blue and alpha bands, matching the bit layout of
        // ColorModel.getRGBdefault, so each int is drawn as the ARGB colour it holds.
        int [] bandLUT = {
                0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000
        };

        ColorModel cm = ColorModel.getRGBdefault();

        Hashtable ht = new Hashtable();

        imageXYbuffer = new DataBufferInt( width * height );

        SinglePixelPackedSampleModel sppsm = new SinglePixelPackedSampleModel(
                DataBuffer.TYPE_INT, width, height, bandLUT );

        WritableRaster r = Raster.createWritableRaster( sppsm, imageXYbuffer,
                new Point( 0, 0 ) );

         imageXY = new BufferedImage( cm, r, false, ht );

         imageXZbuffer = new DataBufferInt( width * depth );

         sppsm = new SinglePixelPackedSampleModel(
                 DataBuffer.TYPE_INT, width, depth, bandLUT );

         r = Raster.createWritableRaster( sppsm, imageXZbuffer,
                 new Point( 0, 0 ) );


          imageXZ = new BufferedImage( cm, r, false, ht );

          imageZYbuffer = new DataBufferInt( depth * height );

          sppsm = new SinglePixelPackedSampleModel(
                  DataBuffer.TYPE_INT, depth, height, bandLUT );

          r = Raster.createWritableRaster( sppsm, imageZYbuffer,
                  new Point( 0, 0 ) );

           imageZY = new BufferedImage( cm, r, false, ht );

          imageXYRaster = null;
          imageXZRaster = null;
          imageZYRaster = null;

    }

    /**
     * Overwrites every voxel in place with an ARGB colour. The voxel values before this are used
     * as colormap indices, so the original values are lost afterwards. Negative indices become
     * light gray and keep the alpha of colour 0. A static image is coloured too.
     */
    public void applyColormap( Colormap colormap )
    {
        imageIsARGBPacked = true;

        initializePackedARGBBuffers();

        theColormap = colormap;

        hasColormap = true;

        // Keeps the alpha byte of colour 0 and sets the RGB to 0xcccccc; for example, an opaque
        // colour 0 gives 0xffcccccc.
        int gray = ( ( colormap.getColorAsIntARGB( 0 ) >>> 24 ) << 24 ) | 0x00cccccc;

        for ( int z = 0; z < depth; z++ ) {
            for ( int y = 0; y < height; y++ ) {
                for ( int x = 0; x < width; x++ ) {
                    int idx = getPixelValueAt( x, y, z );

                    if ( idx < 0 ) {
                        buffer.setElem( z * wh + y * width + x, gray );
                    }
                    else {
                        // Non-negative values are passed unchecked to the colormap as indices.
                        buffer.setElem( z * wh + y * width + x, colormap.getColorAsIntARGB( idx ) );
                    }
                }
            }
        }

        
    }

    /**
     * Builds a Colormap from the raw ARGB ints and applies it, with the same in-place overwrite.
     */
    public void applyColormapARGB( int [] colormap )
    {
        applyColormap( Colormap.createFromMap( colormap ) );
    }

    public Object clone()
    {
        // The copy gets its own buffer. The packed display images must exist before pixels are
        // copied, so that a packed source stays displayable; the static flag only after, so that
        // a static source's voxels are copied too.
        ScalarImageI3 copy = new ScalarImageI3( width, height, depth );

        // The cached range is carried over, so the copy needs no rescan.
        copy.minVal_ = minVal_;
        copy.maxVal_ = maxVal_;
        copy.imageIsARGBPacked = imageIsARGBPacked;

        if ( imageIsARGBPacked ) {
            copy.initializePackedARGBBuffers();
        }

        copy.sliceOrientation = sliceOrientation;

        for ( int z = 0; z < depth; z++ ) {
            for ( int y = 0; y < height; y++ ) {
                for ( int x = 0; x < width; x++ ) {
                    copy.setPixelAt( x, y, z, getPixelValueAt( x, y, z ) );
                }
            }
        }

        copy.imageIsStaticBool = imageIsStaticBool;

        return copy;

    }

    /**
     * Rescans every voxel. If any dimension is zero, the sentinels remain, and getMinValue and
     * getMaxValue then rescan on every call.
     */
    public void computeMinMax()
    {
        minVal_ = Integer.MAX_VALUE;
        maxVal_ = Integer.MIN_VALUE;

        for ( int z = 0; z < depth; z++ ) {
            for ( int y = 0; y < height; y++ ) {
                for ( int x = 0; x < width; x++ ) {
                    int val = getPixelInt( x, y, z );

                    if ( val < minVal_ ) {
                        minVal_ = val;
                    }
                    if ( val > maxVal_ ) {
                        maxVal_ = val;
                    }
                }
            }
        }

    }

    /**
     * Copies buffer.getSize() ints from the front of the source's buffer, so the source must hold
     * at least that many; the static flag and the cached range are neither checked nor changed.
     */
    public void copyFrom( ScalarImageI3 source )
    {
        // fixme documentation- precondition of this: same size / etc.

        System
                .arraycopy( source.buffer.getData(), 0, buffer.getData(), 0,
                        buffer.getSize() );
    }

    /**
     * Prints one voxel read through six views; they agree because each maps (x, y, z) to z*wh +
     * y*width + x.
     */
    public void debugCheckSample( int x, int y, int z )
    {

        System.out.println( "checking the pixel in raster XY "
                + rastersXY[ z ].getSample( x, y, 0 ) );
        System.out.println( "checking the pixel in raster XZ "
                + rastersXZ[ y ].getSample( x, z, 0 ) );
        System.out.println( "checking the pixel in raster YZ "
                + rastersZY[ x ].getSample( z, y, 0 ) );

        System.out.println( "checking pixel in csmXY + buffer "
                + sampleModelXY.getSample( x, y, z, buffer ) );
        System.out.println( "checking pixel in csmXZ + buffer "
                + sampleModelXZ.getSample( x, z, y, buffer ) );
        System.out.println( "checking pixel in csmYZ + buffer "
                + sampleModelZY.getSample( z, y, x, buffer ) );

    }

    public final short getBitsPerPixel()
    {
        return 32;
    }

    public DataBufferInt getBuffer()
    {
        return buffer;
    }

    public Colormap getColormap()
    {
        return theColormap;
    }

    public int getDepth()
    {
        return depth;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * Rescans only while the maximum still equals its sentinel; a range from setRange or from an
     * earlier scan is returned as it is.
     */
    public float getMaxValue()
    {

        if ( maxVal_ == Integer.MIN_VALUE ) {
            computeMinMax();
        }

        return maxVal_;
    }

    public float getMinValue()
    {

        if ( minVal_ == Integer.MAX_VALUE ) {
            computeMinMax();
        }

        return minVal_;
    }

    /**
     * 0 counts z planes, 1 counts x columns (ZY slices), and any other value counts y rows (XZ
     * slices).
     */
    public int getNumberOfSlices()
    {
        if ( sliceOrientation == 0 ) {
            return depth;
        }

        if ( sliceOrientation == 1 ) {
            return width;
        }

        return height;
    }

    /**
     * Returns the int boxed as an Integer.
     */
    public Object getPixel( int x, int y, int z )
    {
        return buffer.getElem( z * wh + y * width + x );
    }

    /**
     * Keeps only the low eight bits; for example, 300 gives 44.
     */
    public byte getPixelByte( int x, int y, int z )
    {
        return ( byte ) buffer.getElem( z * wh + y * width + x );
    }

    public float getPixelFloat( int x, int y, int z )
    {
        return buffer.getElem( z * wh + y * width + x );
    }

    public int getPixelInt( int x, int y, int z )
    {
        return buffer.getElem( z * wh + y * width + x );
    }

    /**
     * Keeps only the low sixteen bits of the voxel.
     */
    public short getPixelShort( int x, int y, int z )
    {
        return ( short ) buffer.getElem( z * wh + y * width + x );
    }

    public int getPixelValueAt( int x, int y, int z )
    {
        return buffer.getElem( z * wh + y * width + x );
    }

    /**
     * The casts truncate toward zero, so (2.9, -0.5, 1) reads voxel (2, 0, 1).
     */
    public int getPixelValueAt( Point3D point )
    {
        return getPixelValueAt( ( int ) point.getX(), ( int ) point.getY(),
                ( int ) point.getZ() );
    }

    /**
     * Renders the given slice of the current orientation into a reused display image; slice must
     * be below getNumberOfSlices.
     */
    public BufferedImage getSlice( int slice )
    {
        // returns a yucky packed.... hope lookup table is efficient. Or fixme
        // later, redirect pixels

        if ( imageIsARGBPacked ) {
            // Packed path: copies the ARGB ints unchanged, and index y * width + x matches the
            // packed model's scanline.
            if ( sliceOrientation == 0 ) {

                lastXYSlice = slice;

                for ( int x = 0; x < width; x++ ) {
                    for ( int y = 0; y < height; y++ ) {
                        imageXYbuffer.setElem( y * width + x, rastersXY[ slice ].getSample( x, y, 0 ) );
                    }
                }

                return imageXY;
            }

            if ( sliceOrientation == 2 ) {

                lastXZSlice = slice;

                for ( int x = 0; x < width; x++ ) {
                    for ( int z = 0; z < depth; z++ ) {
                        imageXZbuffer.setElem( z * width + x, rastersXZ[ slice ].getSample( x, z, 0 ) );
                    }
                }

                return imageXZ;

            }

            lastZYSlice = slice;

            for ( int z = 0; z < depth; z++ ) {
                for ( int y = 0; y < height; y++ ) {
                    // The ZY image is depth pixels wide, so its row stride is depth.
                    imageZYbuffer.setElem( y * depth + z, rastersZY[ slice ].getSample( z, y, 0 ) );
                }
            }

            return imageZY;

        }

        if ( sliceOrientation == 0 ) {
            lastXYSlice = slice;

            if ( !scaleBySlice ) {
                for ( int x = 0; x < width; x++ ) {
                    for ( int y = 0; y < height; y++ ) {
                        // Global scaling reads the fields directly, so the range must first be set
                        // by computeMinMax, makeImageStatic, setRange or the getters. With min 0
                        // and max 1000, a sample of 500 gives 127.5, which the cast truncates to
                        // 127.
                        imageXYRaster.setSample( x, y, 0, ( byte ) ( 255.0f *
                                ( rastersXY[ slice ].getSample( x, y, 0 )
                                - minVal_ ) / ( maxVal_ - minVal_ ) ) );
                    }
                }

            }
            else {

                // scale by slice

                int smi = Integer.MAX_VALUE;
                int sma = Integer.MIN_VALUE;

                // The minimum is taken over positive values only, so a zero background does not
                // stretch the range; the maximum includes all values.
                for ( int y = 0; y < height; y++ ) {
                    for ( int x = 0; x < width; x++ ) {
                        int f = getPixelInt( x, y, slice );
                        sma = f > sma ? f : sma;
                        smi = ( f < smi && f > 0 ) ? f : smi;
                    }
                }

                int denom = sma - smi;
                float scale;

                // A slice whose positive values are all equal has denom 0; scale 0 then maps every
                // nonzero voxel to 0.
                if ( denom == 0 ) {
                    scale = 0.0f;
                }
                else {
                    scale = 255.0f / ( float ) ( sma - smi );
                }

                for ( int y = 0; y < height; y++ ) {
                    for ( int x = 0; x < width; x++ ) {
                        float f = getPixelFloat( x, y, slice );
                        // Zero voxels stay black whatever smi is.
                        if ( f == 0.0f ) {
                            imageXYRaster.setSample( x, y, 0, 0 );
                        }
                        else {
                            // With smi 10 and sma 265 the scale is exactly 1, so 265 gives 255 and
                            // 138 gives 128; the byte cast turns 128 into -128, and the byte
                            // raster stores its low eight bits, so it shows 128 again.
                            byte b = ( byte ) ( Math
                                    .floor( ( ( getPixelFloat( x, y, slice ) - smi ) * scale ) ) );
                            imageXYRaster.setSample( x, y, 0, b );
                        }
                    }
                }

            }
            return imageXY;
        }

        if ( sliceOrientation == 2 ) {
            lastXZSlice = slice;

            for ( int x = 0; x < width; x++ ) {
                for ( int z = 0; z < depth; z++ ) {
                    // XZ and ZY slices always use the global range; scaleBySlice is not consulted.
                    imageXZRaster.setSample( x, z, 0, ( byte ) ( 255.0f *
                            ( rastersXZ[ slice ].getSample( x, z, 0 ) - minVal_ ) / ( maxVal_ - minVal_ ) ) );
                }
            }

            return imageXZ;

        }

        lastZYSlice = slice;

        for ( int z = 0; z < depth; z++ ) {
            for ( int y = 0; y < height; y++ ) {
                imageZYRaster.setSample( z, y, 0, ( byte ) ( 255.0f *
                        ( rastersZY[ slice ].getSample( z, y, 0 ) - minVal_ ) / ( maxVal_ - minVal_ ) ) );
            }
        }

        return imageZY;

    }

    /**
     * Always reads XY plane z, whatever the orientation; the byte cast keeps only the low eight
     * bits, so 300 becomes 44.
     */
    public byte[] getSliceClamp( int z )
    {

        byte [] buf = new byte[width * height];

        for ( int y = 0; y < height; y++ ) {
            for ( int x = 0; x < width; x++ ) {
                buf[ y * width + x ] = ( byte ) ( getPixelValueAt( x, y, z ) );
            }
        }

        return buf;
    }

    public int getSliceOrientation()
    {
        return sliceOrientation;
    }

    /**
     * Always reads XY plane z and uses the cached range fields directly. With min 100 and max 355
     * the scale is 1, so 228 gives 128, stored as byte -128.
     */
    public byte[] getSliceToBuffer( int z )
    {

        byte [] buf = new byte[width * height];

        float scale = 255.0f / ( ( float ) maxVal_ - ( float ) minVal_ );

        for ( int y = 0; y < height; y++ ) {
            for ( int x = 0; x < width; x++ ) {
                buf[ y * width + x ] = ( byte ) ( ( ( float ) getPixelValueAt(x,
                        y, z ) - minVal_ ) * scale );
            }
        }

        return buf;
    }

    // get slice and rescale between the min and max values /in this slice/
    public byte[] getSliceToBufferSliceNorm( int z )
    {

        byte [] buf = new byte[width * height];

        // Unlike getSlice, zeros count toward this minimum.
        int minVal = Integer.MAX_VALUE;
        int maxVal = Integer.MIN_VALUE;

        for ( int y = 0; y < height; y++ ) {
            for ( int x = 0; x < width; x++ ) {
                int val = getPixelValueAt( x, y, z );
                if ( val < minVal ) {
                    minVal = val;
                }
                if ( val > maxVal ) {
                    maxVal = val;
                }
            }
        }

        // rescale

        float scale = 255.0f / ( ( float ) maxVal - ( float ) minVal );

        // If every voxel in the plane is equal, scale is infinite and 0 times infinity is NaN,
        // which the byte cast turns into 0, so the buffer is all zeros.
        for ( int y = 0; y < height; y++ ) {
            for ( int x = 0; x < width; x++ ) {
                buf[ y * width + x ] = ( byte ) ( ( ( float ) getPixelValueAt(x,
                        y, z ) - minVal ) * scale );
            }
        }

        return buf;
    }

    public int getWidth()
    {
        return width;
    }

    public boolean hasColormap()
    {
        return hasColormap;
    }

    /**
     * The bounds are half-open: 0 <= x < width, and likewise for y and z.
     */
    public final boolean isValidVoxel( int x, int y, int z )
    {
        if ( x >= 0 && x < getWidth() && y >= 0 && y < getHeight() && z >= 0
                && z < getDepth() ) {
            return true;
        }

        return false;
    }

    /**
     * Truncation toward zero makes a coordinate such as -0.5 count as 0, and so as valid.
     */
    public final boolean isValidVoxel( Point3D point )
    {
        return isValidVoxel( ( int ) point.getX(), ( int ) point.getY(), ( int ) point
                .getZ() );
    }

    /**
     * Blocks setPixelAt and setData and caches the range; those two setters can no longer make the
     * cache stale, though applyColormap and copyFrom still write.
     */
    public void makeImageStatic()
    {
        imageIsStaticBool = true;
        computeMinMax();
    }

    /**
     * Reads data in storage order, so data[d] lands at buffer index d; data needs at least
     * width*height*depth ints. Does nothing when the image is static.
     */
    public void setData( int [] data )
    {
        if ( !imageIsStaticBool ) {
            int d = 0;

            for ( int z = 0; z < depth; z++ ) {
                for ( int y = 0; y < height; y++ ) {
                    for ( int x = 0; x < width; x++ ) {
                        buffer.setElem( z * wh + y * width + x, data[ d++ ] );
                    }
                }
            }
        }
    }

    /**
     * The write is silently dropped when the image is static.
     */
    public void setPixelAt( int x, int y, int z, int v )
    {
        if ( !imageIsStaticBool ) {
            buffer.setElem( z * wh + y * width + x, v );
        }
    }

    /**
     * Overrides the cached range used by gray scaling; passing the sentinel values makes the
     * getters rescan.
     */
    public void setRange( int minv, int maxv )
    {
        maxVal_ = maxv;
        minVal_ = minv;
    }

    /**
     * The value is stored as given, without checking it against 0, 1 or 2.
     */
    public void setSliceOrientation( int orientation )
    {
        sliceOrientation = orientation;
    }
}
