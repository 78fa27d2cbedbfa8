/*
 * Loads a sprite animation resource and holds its frames as packed short arrays. The file begins
 * with a version byte of at least 3, then a sheet name, the number of entries per frame and the
 * animation count. Each animation then gives its name, its frame count and its frames. Each frame
 * stores one leading byte followed by its entries, packed three shorts per entry. getFramesByName
 * hands callers the frame table for one animation, and release frees the shared sheet.
 */
import java.io.DataInputStream;

public final class SpriteAnimation {
    public SubImageSheet sheet;
    private short[][][] frames;
    private String[] animationNames;

    public static int valuesPerFrame = 3;


    public final void loadAnimation(String path) throws Exception {
        readAnimationFile(path, true);
    }

    
    
    public final void readAnimationFile(String path, boolean loadImage) throws Exception {
        DataInputStream stream;
        byte version;
        if ((version = (stream = new DataInputStream(getClass().getResourceAsStream(path))).readByte()) < 3) {
            throw new Exception(new StringBuffer().append("Bad version number in SpriteAnimation file [").append(path).append("].").toString());
        }
        String sheetName = stream.readUTF();
        // The sheet name is resolved from the resource root and shared through the SubImageSheet
        // cache.
        this.sheet = SubImageSheet.getCachedSheet(new StringBuffer().append("/").append(sheetName).toString(), loadImage);
        int slotsPerEntry = stream.readInt();
        int animationCount = stream.readInt();
        this.frames = new short[animationCount][][];
        this.animationNames = new String[animationCount];
        for (int i = 0; i < animationCount; i++) {
            this.animationNames[i] = stream.readUTF();
            int frameCount = stream.readInt();
            // Each frame row has slotsPerEntry * 3 + 1 shorts; for example, 4 entries give 13.
            // packFrameEntry uses a fixed stride of three, matching valuesPerFrame.
            this.frames[i] = new short[frameCount][slotsPerEntry * valuesPerFrame + 1];
            for (int frame = 0; frame < frameCount; frame++) {
                short[] frameData;
                (frameData = this.getFrameSlot(i, frame))[0] = (short) stream.readByte();
                for (int slot = 0; slot < slotsPerEntry; slot++) {
                    short x = stream.readShort();
                    short y = stream.readShort();
                    byte tag = stream.readByte();
                    byte flagByte;
                    // The flag byte is shifted left one bit, the following byte is skipped, and
                    // the boolean sets bit 0. For example, flag byte 3 with true gives 7.
                    byte packedFlags = (byte) ((flagByte = stream.readByte()) << 1);
                    stream.readByte();
                    boolean hasFlag;
                    if (hasFlag = stream.readBoolean()) {
                        packedFlags |= 1;
                    }
                    packFrameEntry(frameData, slot, x, y, tag, packedFlags);
                }
            }
        }
        stream.close();
    }

    // Each entry takes three shorts after the leading value: x, y, then tag in the high byte and flags in the low byte.
    private static void packFrameEntry(short[] frameData, int index, int x, int y, int tag, int flags) {
        int slot = index * 3 + 1;
        frameData[slot] = (short) x;
        frameData[slot + 1] = (short) y;
        // For example, tag 2 with flags 7 packs to 0x0207, which is 519.
        frameData[slot + 2] = (short) ((tag << 8 | flags & 0xff) & 0xffff);
    }
    
    public final void release() {
        // The sheet comes from the shared cache, so releasing it affects every holder of the same
        // sheet.
        this.sheet.release();
        this.frames = (short[][][]) null;
        this.animationNames = null;
        this.sheet = null;
    }


    public final int getPartCount() {
        // Measures the first frame of the first animation, so at least one animation with one
        // frame must exist. For example, a 13-short row gives 4 parts.
        return (this.frames[0][0].length - 1)/valuesPerFrame;
    }

    /**
     * Returns the first animation whose name matches exactly, or null if there is none.
     */
    public final short[][] getFramesByName(String name) {
        for (int i = 0; i < this.animationNames.length; i++) {
            if (this.animationNames[i].equals(name)) {
                return this.frames[i];
            }
        }
        return (short[][]) null;
    }


    private short[] getFrameSlot(int animation, int frame) {
        return this.frames[animation][frame];
    }
    
    
}
