/*
 * Thin wrapper around an LCDUI Image: static factories build blank or RGB images, and getRgb
 * copies pixels out through the wrapped image's getRGB, passing offset and scanlength unchanged.
 */
import javax.microedition.lcdui.Image;

public final class ImageHolder
{
    Image image;

    public static ImageHolder createImage(int width, int height) {
    	return new ImageHolder(Image.createImage(width, height));
    }
    
    public static ImageHolder createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
    	return new ImageHolder(Image.createRGBImage(rgb, width, height, processAlpha));
    }
    
    public final void getRgb(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
    	image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

	public ImageHolder(Image image) {
		super();
		this.image = image;
	}
	
	/**
	 * Leaves image null until something assigns it.
	 */
	public ImageHolder() {
		super();
	}
    
    
}
