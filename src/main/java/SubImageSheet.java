/*
 * Loads sub-image sheet descriptions and keeps them in a static cache keyed by resource path. A
 * sheet file holds an unused leading int, the image file name, a count and four ints per
 * sub-image. When the image is not loaded, setSourceImage can supply it later to the sheet and all
 * its sub-images.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SubImageSheet {
    private String resourcePath;
    public SubImage[] subImages;
    private Image sourceImage;
    private static Vector sheetCache = new Vector(10);

    public final void setSourceImage(Image image) {
        this.sourceImage = image;
        for (int i = 0; i < this.subImages.length; i++) {
            this.subImages[i].image = image;
        }
    }

    public final SubImage getSubImage(int i) {
        return this.subImages[i];
    }
    
    private void loadSheet(String path, boolean loadImage) throws Exception {
        DataInputStream stream;
        (stream = new DataInputStream(getClass().getResourceAsStream(path))).readInt();
        String fileName = stream.readUTF();
        int count = stream.readInt();
        if (loadImage) {
            this.sourceImage = Image.createImage(new StringBuffer().append("/").append(fileName).toString());
        }
        this.subImages = new SubImage[count];
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, so the four ints are read in the file's
            // order.
            this.subImages[i] = new SubImage(this.sourceImage, stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
        }
        stream.close();
        // resourcePath is the cache key that getCachedSheet matches on.
        this.resourcePath = path;
    }

    public static SubImageSheet getSheet(String path) {
        return getCachedSheet(path, true);
    }

    /**
     * A failed load returns null and caches nothing, so a later call tries again.
     */
    public static SubImageSheet getCachedSheet(String path, boolean loadImage) {
        for (int i = 0; i < sheetCache.size(); i++) {
            SubImageSheet sheet;
            if ((sheet = (SubImageSheet) sheetCache.elementAt(i)).resourcePath.equals(path)) {
                return sheet;
            }
        }
        try {
            SubImageSheet sheet;
            (sheet = new SubImageSheet()).loadSheet(path, loadImage);
            sheetCache.addElement(sheet);
            return sheet;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public final void release() {
        // The sheet leaves the cache, so the next request for its path loads a fresh copy.
        sheetCache.removeElement(this);
        try {
            this.sourceImage = Image.createImage("/pix.png");
        } catch (Exception e) {}
        this.subImages = null;
        this.resourcePath = null;
    }
}
