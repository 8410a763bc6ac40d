import javax.microedition.lcdui.Graphics;

public class Sprite2
{
    SpriteSheet sheet;
    private byte[] frameData;
    int frameIndex;
    private int frameCount;
    private int currentFrame;
    int frameTick;
    boolean animationEnded;
    boolean flipped;
    int fixedX;
    int fixedY;
    int offsetX;
    int offsetY;
    int boxX;
    int boxY;
    int pixelX;
    int pixelY;
    int scaledOffsetX;
    int scaledOffsetY;
    private int halfWidth;
    short[] pointsX;
    short[] pointsY;

    public Sprite2()
    {
        pointsX = new short[4];
        pointsY = new short[4];
    }

    public final void setSheet(SpriteSheet s)
    {
        sheet = s;
        GameMain.loadImage(sheet.imageId);
    }

    public final void setFrame(int frame, int flags)
    {
        if ((flags & 0x400) != 0 && frame == frameIndex)
        {
            return;
        }
        frameIndex = frame;
        frameData = sheet.sequences[frameIndex];
        animationEnded = false;
        currentFrame = 0;
        frameTick = -1;
        frameCount = (frameData.length - 1) >> 1;
        int idx = (frameData[0] & 0xff) << 2;
        if ((flags & 0x3) != 0)
        {
            setOffsetX(sheet.offsets[idx]);
            setOffsetY(sheet.offsets[idx + 1]);
            short bx = sheet.offsets[idx + 2];
            short by = sheet.offsets[idx + 3];
            boxX = bx;
            boxY = by;
            halfWidth = (boxX >> 8);
        }
        if ((flags & 0xc) != 0)
        {
            updatePoints();
        }
        if (flipped)
        {
            setFlipped(flipped, flags & ~0x40c);
        }
    }

    public final void setFlipped(boolean doFlip, int flags)
    {
        if (doFlip == flipped && (flags & 0x400) != 0)
        {
            return;
        }
        flipped = doFlip;
        if ((flags & 0xc) != 0)
        {
            short tmp = pointsX[0];
            pointsX[0] = (short) ((pixelX << 1) - pointsX[2]);
            pointsX[2] = (short) ((pixelX << 1) - tmp);
            tmp = pointsY[0];
            pointsY[0] = (short) ((pixelX << 1) - pointsY[2]);
            pointsY[2] = (short) ((pixelX << 1) - tmp);
        }
        if ((flags & 0x3) != 0)
        {
            scaledOffsetX = -scaledOffsetX;
            offsetX = -offsetX;
            halfWidth = -halfWidth;
            boxX = -boxX;
        }
    }

    public final void drawFrame(Graphics g, int x, int y)
    {
        int idx = frameData[1 + (currentFrame << 1)] & 0xff;
        sheet.drawFrame(g, idx, x, y, flipped);
    }

    public final void draw(Graphics g, int offIndex, int x, int y)
    {
        int idx = sheet.sequences[5][1 + (currentFrame << 1)] & 0xff;
        sheet.drawFrame(g, idx, x, y, flipped);
    }

    public final void advanceFrame()
    {
        int dur = frameData[2 + (currentFrame << 1)] & 0xff;
        if (++frameTick >= dur)
        {
            if (++currentFrame >= frameCount)
            {
                currentFrame = 0;
                animationEnded = true;
            }
            frameTick = 0;
        }
    }

    public final void drawAndAdvance(Graphics g, int offset, int y)
    {
        drawFrame(g, pixelX + offset, pixelY + y);
        advanceFrame();
        updatePoints();
    }

    public final void updatePoints()
    {
        int idx = frameData[1 + (currentFrame << 1)] & 0xff;
        int s0 = (sheet.frames[idx][0] & 0xff) << 2;
        int s1 = (sheet.frames[idx][1] & 0xff) << 2;
        boolean flag = true;
        for (int i = 0; i < 4; ++i)
        {
            int coord = flag ? pixelX : pixelY;
            if (flag && flipped)
            {
                pointsX[i] = (short) (coord + -sheet.anchors[(s0 + 2) - i]);
                pointsY[i] = (short) (coord + -sheet.anchors[(s1 + 2) - i]);
            }
            else
            {
                pointsX[i] = (short) (coord + sheet.anchors[s0 + i]);
                pointsY[i] = (short) (coord + sheet.anchors[s1 + i]);
            }
            flag = !flag;
        }
    }

    public final void setPosition(int x, int y, boolean updatePts)
    {
        setFixedPosition(x << 8, y << 8, updatePts);
    }

    public final void setFixedPosition(int fx, int fy, boolean updatePts)
    {
        fixedX = fx;
        fixedY = fy;
        pixelX = fixedX >> 8;
        pixelY = fixedY >> 8;
        if (updatePts)
        {
            updatePoints();
        }
    }

    public final void setOffsetX(int ox)
    {
        offsetX = ox;
        scaledOffsetX = offsetX >> 8;
    }

    public final void setOffsetY(int oy)
    {
        offsetY = oy;
        scaledOffsetY = offsetY >> 8;
    }

    public final void toggleFlip()
    {
        setFlipped(!flipped, 0xf);
    }
}
