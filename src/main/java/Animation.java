/*
 * Plays frame sequences from a SpriteSheet for one on-screen object and keeps its position, motion
 * values and two collision rectangles in step with the current frame. Positions and motion use
 * fixed point with 8 fractional bits, and the pixel and scaled fields are derived copies that the
 * setters refresh. setFrame selects a sequence, and each drawAndAdvance call draws, steps the
 * frame timer and rebuilds the rectangles. setFlipped mirrors the rectangles and the horizontal
 * motion around pixelX. Flag bits 0x3 touch motion, 0xc touch rectangles, and 0x400 skips a call
 * that would change nothing.
 */
import javax.microedition.lcdui.Graphics;

public class Animation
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
    int velocityX;
    int velocityY;
    int accelerationX;
    int accelerationY;
    int pixelX;
    int pixelY;
    int scaledVelocityX;
    int scaledVelocityY;
    private int scaledAccelerationX;
    short[] box;
    short[] hitBox;

    public Animation()
    {
        box = new short[4];
        hitBox = new short[4];
    }

    public final void setSheet(SpriteSheet s)
    {
        sheet = s;
        GameMain.loadImage(sheet.imageId);
    }

    public final void setFrame(int frame, int flags)
    {
        // With 0x400 set, selecting the sequence that is already running keeps its frame and timer
        // instead of restarting them.
        if ((flags & 0x400) != 0 && frame == frameIndex)
        {
            return;
        }
        frameIndex = frame;
        frameData = sheet.sequences[frameIndex];
        animationEnded = false;
        currentFrame = 0;
        // Starting at -1 lets the first advanceFrame bring the tick to 0, so the first frame is
        // held one call longer than its duration: with duration 2 it shows for three calls, and
        // later frames show for two.
        frameTick = -1;
        // Byte 0 holds an offsets index and the rest are (frame, duration) pairs, so a 7-byte
        // sequence has 3 frames.
        frameCount = (frameData.length - 1) >> 1;
        // Each offsets entry is four values in the order x velocity, y velocity, x acceleration, y
        // acceleration.
        int idx = (frameData[0] & 0xff) << 2;
        if ((flags & 0x3) != 0)
        {
            setVelocityX(sheet.offsets[idx]);
            setVelocityY(sheet.offsets[idx + 1]);
            accelerationX = sheet.offsets[idx + 2];
            accelerationY = sheet.offsets[idx + 3];
            scaledAccelerationX = (accelerationX >> 8);
        }
        if ((flags & 0xc) != 0)
        {
            updateBoxes();
        }
        // The new offsets are unflipped, so the flip is applied again. Clearing 0x400 and the box
        // bits leaves only the motion to be negated, because updateBoxes reads flipped itself.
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
            // Mirrors around pixelX: the new left is 2*pixelX minus the old right, so with pixelX
            // 50 an x span of 45..60 becomes 40..55.
            short tmp = box[0];
            box[0] = (short) ((pixelX << 1) - box[2]);
            box[2] = (short) ((pixelX << 1) - tmp);
            tmp = hitBox[0];
            hitBox[0] = (short) ((pixelX << 1) - hitBox[2]);
            hitBox[2] = (short) ((pixelX << 1) - tmp);
        }
        if ((flags & 0x3) != 0)
        {
            scaledVelocityX = -scaledVelocityX;
            velocityX = -velocityX;
            scaledAccelerationX = -scaledAccelerationX;
            accelerationX = -accelerationX;
        }
    }

    public final void drawFrame(Graphics g, int x, int y)
    {
        int idx = frameData[1 + (currentFrame << 1)] & 0xff;
        sheet.drawFrame(g, idx, x, y, flipped);
    }

    public final void draw(Graphics g, int sequence, int x, int y)
    {
        // Uses this object's currentFrame as the position in another sequence, which must have at
        // least that many frames.
        int idx = sheet.sequences[sequence][1 + (currentFrame << 1)] & 0xff;
        sheet.drawFrame(g, idx, x, y, flipped);
    }

    public final void advanceFrame()
    {
        int dur = frameData[2 + (currentFrame << 1)] & 0xff;
        if (++frameTick >= dur)
        {
            // Wrapping back to the first frame marks the sequence ended, and the flag stays set
            // until setFrame clears it.
            if (++currentFrame >= frameCount)
            {
                currentFrame = 0;
                animationEnded = true;
            }
            frameTick = 0;
        }
    }

    public final void drawAndAdvance(Graphics g, int dx, int dy)
    {
        drawFrame(g, pixelX + dx, pixelY + dy);
        advanceFrame();
        updateBoxes();
    }

    public final void updateBoxes()
    {
        int idx = frameData[1 + (currentFrame << 1)] & 0xff;
        // Each frame names two anchor entries, one for box and one for hitBox, and each entry
        // holds four offsets from the pixel position: left, top, right, bottom.
        int boxAnchor = (sheet.frames[idx][0] & 0xff) << 2;
        int hitAnchor = (sheet.frames[idx][1] & 0xff) << 2;
        boolean horizontal = true;
        for (int i = 0; i < 4; ++i)
        {
            int coord = horizontal ? pixelX : pixelY;
            // When flipped, left comes from the negated right offset and right from the negated
            // left offset (index 2-i), so the rectangle stays ordered, while the vertical values
            // are unchanged.
            if (horizontal && flipped)
            {
                box[i] = (short) (coord + -sheet.anchors[(boxAnchor + 2) - i]);
                hitBox[i] = (short) (coord + -sheet.anchors[(hitAnchor + 2) - i]);
            }
            else
            {
                box[i] = (short) (coord + sheet.anchors[boxAnchor + i]);
                hitBox[i] = (short) (coord + sheet.anchors[hitAnchor + i]);
            }
            horizontal = !horizontal;
        }
    }

    public final void setPosition(int x, int y, boolean updateBoxes)
    {
        // For example, pixel 3 becomes fixed-point 768.
        setFixedPosition(x << 8, y << 8, updateBoxes);
    }

    public final void setFixedPosition(int fx, int fy, boolean updateBoxes)
    {
        fixedX = fx;
        fixedY = fy;
        pixelX = fixedX >> 8;
        pixelY = fixedY >> 8;
        if (updateBoxes)
        {
            updateBoxes();
        }
    }

    public final void setVelocityX(int vx)
    {
        velocityX = vx;
        // An arithmetic shift rounds down, so a velocity of -1 gives -1, not 0.
        scaledVelocityX = velocityX >> 8;
    }

    public final void setVelocityY(int vy)
    {
        velocityY = vy;
        scaledVelocityY = velocityY >> 8;
    }

    public final void toggleFlip()
    {
        // 0xf mirrors both rectangles and the motion, and it leaves out 0x400, so the call always
        // toggles.
        setFlipped(!flipped, 0xf);
    }
}
