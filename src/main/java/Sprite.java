/*
 * Draws animated sprites cut from one sheet image, as described by a binary data resource. load
 * reads part rectangles, frames that place parts at offsets, and groups that list frames in
 * playing order. setFrame picks a group, and drawAt paints the current step and advances. paint
 * lays out each part of a frame, optionally mirrored, and paintPart blits one part through a clip
 * rectangle.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    public Image image;
    public int imageWidth;
    public int imageHeight;
    byte flags[];
    short offsets[];
    /**
     * Four shorts per part (x, y, width, height in the sheet), so part p starts at index p * 4.
     */
    short partBounds[];
    /**
     * Four bytes per placed part: part id, flip bits (1 horizontal, 2 vertical), and signed x and
     * y offsets.
     */
    public byte frames[][];
    byte[] groupLengths;
    byte[][] groupFrames;
    int groupCount;
    // 1 = stay on the group's last frame once it has played, else start it again
    public int loopMode;
    private int group;
    private int groupFrame;

    public Sprite(String dataFile, String imageFile) throws Exception
    {
        this(dataFile, Image.createImage(imageFile));
    }

    public Sprite(String dataFile, Image image) throws Exception
    {
        super();
        this.image = image;
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(dataFile));
        load(dis);
        dis.close();
    }

    /**
     * Restarts at step 0 only when the group changes, so calling this every tick with the same
     * group keeps the animation running.
     */
    public final void setFrame(int group)
    {
        if(group != this.group)
            this.groupFrame = 0;
        this.group = group;
    }

    // Draws the group's current frame and steps it on; true once the group has played to its end
    public final boolean drawAt(Graphics g, int x, int y)
    {
        // An out-of-range group or step gives -1, and the group is then reported finished without
        // drawing.
        int frame = getFrameId(this.group, this.groupFrame);
        if(frame < 0)
            return true;
        paint(g, x, y, false, false, frame);
        if(++this.groupFrame < this.groupLengths[this.group])
            return false;
        // For a three-step group, drawing step 2 makes the counter 3; it then rests at step 2 with
        // loopMode 1, or returns to step 0 otherwise.
        this.groupFrame = this.loopMode == 1 ? this.groupFrame - 1 : 0;
        return true;
    }

    public final void release()
    {
        this.image = null;
        this.frames = null;
    }

    public final void paint(Graphics g, int x, int y, boolean mirrorH, boolean mirrorV, int frame)
    {
        byte[] frameData = this.frames[frame];
        for  (int i = 0; i < frameData.length; i += 4)
        {
            int partId = (frameData[i] & 0xff) << 2;
            int flags = frameData[i + 1] & 0xff;
            short imgX = this.partBounds[partId];
            short imgY = this.partBounds[partId + 1];
            short width = this.partBounds[partId + 2];
            short height = this.partBounds[partId + 3];
            // The whole-frame mirror and each part's own flip bit combine by XOR.
            boolean flipH = mirrorH ^ (flags & 1) != 0;
            boolean flipV = mirrorV ^ (flags & 2) != 0;
            int drawX = x;
            int drawY = y;
            // Mirroring negates the offset, and a flipped part is shifted back by its size.
            // Example: anchor 50, offset 10, width 16, mirrorH set gives 50 - 10 - 16 = 24,
            // covering 24 to 40, the mirror of 60 to 76.
            if(mirrorH)
                drawX -= frameData[i + 2];
            else
                drawX += frameData[i + 2];
            if(mirrorV)
                drawY -= frameData[i + 3];
            else
                drawY += frameData[i + 3];
            drawX -= flipH ? width : 0;
            drawY -= flipV ? height : 0;
            int finalTransform = getTransform(flipH, flipV);
            // Skips parts lying wholly outside a 128 by 128 area at the origin.
            if(drawY <= 128 && drawY + height >= 0 && drawX <= 128 && drawX + width >= 0)
                paintPart(g, imgX, imgY, width, height, finalTransform, drawX, drawY);
        }
    }

    /**
     * Clips to the target rectangle and draws the whole sheet shifted so that the part's source
     * area lands there, then restores the caller's clip.
     */
    private void paintPart(Graphics g, int imgX, int imgY, int width, int height, int transform, int drawX, int drawY)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(drawX, drawY, width, height);
        int imgW = 0;
        int imgH = 0;
        DirectGraphics dg = MissionCanvas.directGraphics;
        // A flip mirrors the whole sheet, moving a part at imgX of width w to imgW - imgX - w. In
        // a 64-wide sheet, a 16-wide part at x 8 ends at x 40.
        if(transform != 0)
        {
            imgW = this.imageWidth;
            imgH = this.imageHeight;
        }
        switch(transform)
        {
        case 0:
            //Unflipped part of a sprite image
            g.drawImage(this.image, drawX - imgX, drawY - imgY, 0);
            break;

        case 1:
            //Vertically flipped part of a sprite image
            dg.drawImage(this.image, drawX - imgX, drawY - (imgH - imgY - height), 0, DirectGraphics.FLIP_VERTICAL);
            break;

        case 2:
            //Horizontally flipped part of a sprite image
            dg.drawImage(this.image, drawX - (imgW - imgX - width), drawY - imgY, 0, DirectGraphics.FLIP_HORIZONTAL);
            break;

        case 3:
            //Rotated part of a sprite image
            dg.drawImage(this.image, drawX - (imgW - imgX - width), drawY - (imgH - imgY - height), 0, DirectGraphics.ROTATE_180);
            break;

        default:
            break;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Reads the even byte of each step pair; for group bytes 5, 0, 7, 0, step 1 reads index 2 and
     * gives frame 7.
     */
    public final int getFrameId(int i, int j)
    {
        if(i < 0 || i >= this.groupLengths.length)
            return -1;
        if(j < 0 || j >= this.groupLengths[i])
            return -1;
        return this.groupFrames[i][j << 1] & 0xff;
    }

    /**
     * Returns the smallest and largest x extent over the parts, using the absolute offset so that
     * parts on either side count alike; a frame with no parts gives 0, 0.
     */
    public final int[] getBounds(int frame)
    {
        int[] bounds = new int[2];
        byte[] frameData = this.frames[frame];
        int minX = 0;
        int maxX = 0;
        for  (int i = 0; i < frameData.length; i += 4)
        {
            int partId = (frameData[i] & 0xff) << 2;
            int partWidth = this.partBounds[partId + 2];
            int offsetX = Math.abs(frameData[i + 2]);
            if(i == 0)
            {
                minX = offsetX;
                maxX = offsetX + partWidth;
            } else
            {
                if(minX > offsetX)
                    minX = offsetX;
                if(maxX < offsetX + partWidth)
                    maxX = offsetX + partWidth;
            }
        }

        bounds[0] = minX;
        bounds[1] = maxX;
        return bounds;
    }

    public final void load(DataInputStream dis)
        throws Exception
    {
        dis.readUnsignedShort();
        this.groupCount = dis.readUnsignedShort();
        int numParts = dis.readUnsignedShort();
        this.partBounds = new short[numParts << 2];
        for  (int i = 0; i < numParts; i++)
        {
            // Unsigned bytes, so each part field lies in 0 to 255.
            this.partBounds[i << 2] = (short)(dis.readByte() & 0xff);//x
            this.partBounds[(i << 2) + 1] = (short)(dis.readByte() & 0xff);//y
            this.partBounds[(i << 2) + 2] = (short)(dis.readByte() & 0xff);//w
            this.partBounds[(i << 2) + 3] = (short)(dis.readByte() & 0xff);//h
        }

        int numFrames = dis.readUnsignedShort();
        this.frames = new byte[numFrames][];
        for  (int i = 0; i < numFrames; i++)
        {
            // Per frame: a skipped byte, the part count, four bytes per part, then eight discarded
            // bytes.
            dis.readUnsignedByte();
            int numPartsInFrame = dis.readUnsignedByte();
            this.frames[i] = MissionCanvas.readBytes(dis, numPartsInFrame << 2);
            MissionCanvas.readBytes(dis, 4);
            MissionCanvas.readBytes(dis, 4);
        }

        int numGroups = dis.readUnsignedShort();
        this.groupLengths = new byte[numGroups];
        this.groupFrames = new byte[numGroups][];
        this.flags = new byte[numGroups];
        this.offsets = new short[numGroups << 2];
        for  (int i = 0; i < numGroups; i++)
        {
            int groupSize = dis.readUnsignedByte();
            int indexCount = dis.readUnsignedByte();
            this.groupLengths[i] = (byte)indexCount;
            this.groupFrames[i] = MissionCanvas.readBytes(dis, indexCount << 1);
            this.flags[i] = (byte)dis.readUnsignedByte();
            // Example: group size 10 with 3 steps leaves (10 - 1 - 6 - 1) / 2 = 1 offset short;
            // each group has four offset slots.
            int offsetCount = (groupSize - 1 - (indexCount << 1) - 1) / 2;
            for  (int j = 0; j < offsetCount; j++)
                this.offsets[(i << 2) + j] = dis.readShort();
        }

    }


    /**
     * Produces the code paintPart switches on: 0 none, 1 vertical, 2 horizontal, 3 both.
     */
    private static int getTransform(boolean flipH, boolean flipV){

        //Unflipped part of a sprite image
        if (!flipH&&!flipV)
            return 0;

        //Horizontally flipped part of a sprite image
        if (flipH&&!flipV)
            return 2;
        //Vertically flipped part of a sprite image
        if (!flipH&&flipV)
            return 1;
        //Rotated part of a sprite image
        return 3;
    }

}
