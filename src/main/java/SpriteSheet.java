/*
 * Loads an animation description from a binary resource and draws it from one image. The
 * description also answers collision queries. It holds source rectangles in the image, frame
 * records made of drawn pieces plus collision boxes, and sequences listing frame records. play
 * picks a sequence, nextFrame steps through it, and the draw, position and box queries read the
 * current frame at offsetX/offsetY. Without a sequence transform, draw copies each piece through
 * drawRegion; otherwise it mirrors piece positions around the offset and renders through
 * drawTransformed. draw and the collision tests do nothing while loaded is false, and only a
 * complete parse that finds the image sets it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    /**
     * Indexed [piece transform][sequence transform] to give the single transform that
     * drawTransformed applies when both are present; row 0 and column 0 leave the other value
     * unchanged.
     */
    private static int[][] flipTable = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0}
    };

    /**
     * Each row is [length, frame count, timed flag, sequence transform, frames...], where a timed
     * flag of 1 stores two ints per frame and otherwise one.
     */
    private int[][] sequences;
    private int sequenceCount;
    /**
     * One row per frame record: [length, piece count, box count, pair count, four bound values],
     * then four ints per piece (rectangle index, x, y, transform), four per box (x, y, width,
     * height) and two per pair.
     */
    private int[][] frameParts;
    /**
     * Number of frame records, not of pieces within a frame.
     */
    private int partCount;
    /**
     * Image rectangles as x, y, width, height, referenced by each piece's rectangle index.
     */
    private int[][] sourceRects;
    private int rectCount;
    private Image image;
    private int sequence;
    /**
     * Position within the current sequence, not a frame record index; currentFrame translates it.
     */
    private int frame;
    private ImageSprite source;
    private boolean loaded;
    private long lastTime;
    private boolean looped;
    /**
     * Package-visible so a caller such as Player can clear it after a one-shot animation.
     */
    boolean finished;
    /**
     * Added to every position the sprite draws or reports, but never to widths and heights.
     */
    int offsetX;
    int offsetY;
    private boolean paused;

    public SpriteSheet(String path, String imgPath) {
        source = new ImageSprite(imgPath);
        load(path, source);
    }

    public SpriteSheet(SpriteSheet other) {
        // Loads a fresh ImageSprite from the same image path and deep-copies the parsed arrays;
        // finished is not copied and starts false.
        source = new ImageSprite(other.source.getPath());
        copyFrom(other, source);
    }

    private void load(String path, ImageSprite imgSprite) {
        // Any exception, including a missing resource or a short file, is printed and swallowed,
        // leaving loaded false and the arrays possibly half filled; DataInputStream reads every
        // int big-endian.
        try (InputStream is = getClass().getResourceAsStream(path)) {
            DataInputStream dis = new DataInputStream(is);

            // All three header values must match exactly; any mismatch throws and ends loading.
            int magic = dis.readInt();
            if (magic != 0x53505258) {
                throw new Exception("invalid SpriteX format\n");
            }
            byte version = dis.readByte();
            if (version != 0x21) {
                throw new Exception("version no matching\n");
            }
            byte byteSeq = dis.readByte();
            if (byteSeq != 0x01) {
                throw new Exception("byte sequence error\n");
            }

            rectCount = dis.readInt();
            sourceRects = new int[rectCount][4];
            for (int i = 0; i < rectCount; ++i) {
                sourceRects[i][0] = dis.readInt();
                sourceRects[i][1] = dis.readInt();
                sourceRects[i][2] = dis.readInt();
                sourceRects[i][3] = dis.readInt();
            }

            partCount = dis.readInt();
            frameParts = new int[partCount][];
            for (int i = 0; i < partCount; ++i) {
                int dataLen = dis.readInt(), refCount = dis.readInt(), partCnt = dis.readInt();
                // The row covers the 8-int header, 4 ints per piece and per box and 2 per pair; 2
                // pieces, 1 box and no pairs give 8 + 8 + 4 = 20.
                int len = 8 + (dataLen << 2) + (refCount << 2) + (partCnt << 1);
                frameParts[i] = new int[len];
                frameParts[i][0] = len;
                frameParts[i][1] = dataLen;
                frameParts[i][2] = refCount;
                frameParts[i][3] = partCnt;
                // These four header values are what getTop, getBottom, getLeft and getRight
                // return.
                frameParts[i][4] = dis.readInt();
                frameParts[i][5] = dis.readInt();
                frameParts[i][6] = dis.readInt();
                frameParts[i][7] = dis.readInt();
                int idx = 8;
                for (int j = 0; j < dataLen; ++j) {
                    frameParts[i][idx + 0] = dis.readInt();
                    frameParts[i][idx + 1] = dis.readInt();
                    frameParts[i][idx + 2] = dis.readInt();
                    frameParts[i][idx + 3] = dis.readInt();
                    idx += 4;
                }
                for (int j = 0; j < refCount; ++j) {
                    frameParts[i][idx + 0] = dis.readInt();
                    frameParts[i][idx + 1] = dis.readInt();
                    frameParts[i][idx + 2] = dis.readInt();
                    frameParts[i][idx + 3] = dis.readInt();
                    idx += 4;
                }
                for (int j = 0; j < partCnt; ++j) {
                    frameParts[i][idx + 0] = dis.readInt();
                    frameParts[i][idx + 1] = dis.readInt();
                    idx += 2;
                }
            }

            sequenceCount = dis.readInt();
            sequences = new int[sequenceCount][];
            for (int i = 0; i < sequenceCount; ++i) {
                int dataLen = dis.readInt();
                byte frameSeq = dis.readByte();
                int len;
                // A timed sequence of 3 frames needs 4 + 6 = 10 ints, an untimed one 4 + 3 = 7.
                if (frameSeq == 1) {
                    len = 4 + (dataLen << 1);
                } else {
                    len = dataLen + 4;
                }
                sequences[i] = new int[len];
                sequences[i][0] = len;
                sequences[i][1] = dataLen;
                sequences[i][2] = frameSeq;
                // Sequence-wide transform; draw takes its drawRegion path only when this is 0.
                sequences[i][3] = dis.readInt();
                int idx = 4;
                if (frameSeq == 1) {
                    for (int j = 0; j < dataLen; ++j) {
                        sequences[i][idx] = dis.readInt();
                        sequences[i][idx + 1] = dis.readInt();
                        idx += 2;
                    }
                } else {
                    for (int j = 0; j < dataLen; ++j) {
                        sequences[i][idx] = dis.readInt();
                        ++idx;
                    }
                }
            }

            // A missing image becomes an exception, so loaded stays false.
            Image img = imgSprite.getImage();
            if (img == null) {
                throw new NullPointerException();
            }
            image = img;
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyFrom(SpriteSheet other, ImageSprite imgSprite) {
        sequenceCount = other.sequenceCount;
        partCount = other.partCount;
        rectCount = other.rectCount;
        sequences = new int[sequenceCount][];
        frameParts = new int[partCount][];
        sourceRects = new int[rectCount][];
        for (int i = 0; i < sequenceCount; ++i) {
            // Each row's length in slot 0 sizes the copy, so the copy keeps the source layout;
            // rectangles always have four ints.
            int len = other.sequences[i][0];
            sequences[i] = new int[len];
            System.arraycopy(other.sequences[i], 0, sequences[i], 0, len);
        }
        for (int i = 0; i < partCount; ++i) {
            int len = other.frameParts[i][0];
            frameParts[i] = new int[len];
            System.arraycopy(other.frameParts[i], 0, frameParts[i], 0, len);
        }
        for (int i = 0; i < rectCount; ++i) {
            int len = 4;
            sourceRects[i] = new int[len];
            System.arraycopy(other.sourceRects[i], 0, sourceRects[i], 0, len);
        }
        sequence = other.sequence;
        frame = other.frame;
        // The image comes from the new ImageSprite, not from other.
        image = imgSprite.getImage();
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        loaded = other.loaded;
        lastTime = other.lastTime;
        looped = other.looped;
        paused = other.paused;
    }

    public final void play(int seq) {
        // Out-of-range indices throw before any state changes; a valid call restarts at position 0
        // with finished cleared.
        if (seq < 0 || seq >= sequenceCount) {
            throw new IndexOutOfBoundsException();
        }
        sequence = seq;
        finished = false;
        frame = 0;
        looped = false;
    }

    public final int getSequence() {
        return sequence;
    }

    /**
     * Wraps modulo the frame count, so a count of 0 throws ArithmeticException. finished turns
     * true on the last index and stays true after wrapping; only play or a direct reset
     * clears it. With one frame it is set on the first call.
     */
    public final void nextFrame() {
        // With 4 frames, a call from position 2 reaches 3 and sets finished; the next call wraps
        // to 0 with finished still true.
        frame = (frame + 1) % frameCount();
        if (frame >= frameCount() - 1) {
            finished = true;
        }
        looped = false;
    }

    private int currentFrame() {
        // Timed sequences interleave two ints per frame, so position 2 reads index 4 + 4 = 8
        // instead of 6; the value read is a frame record index.
        boolean timed = sequences[sequence][2] == 1;
        return timed ? sequences[sequence][4 + (frame << 1)] : sequences[sequence][4 + frame];
    }

    private int frameCount() {
        return sequences[sequence][1];
    }

    public final boolean hasBounds() {
        // Uses the first collision box; a frame without boxes throws
        // ArrayIndexOutOfBoundsException from getPartWidth instead of returning false.
        return getPartWidth(0) > 0 && getPartHeight(0) > 0;
    }

    public final int getPartX(int part) {
        int idx = currentFrame();
        // Valid parts are the frame's collision boxes, whose count sits in slot 2.
        if (part < 0 || part >= frameParts[idx][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // Skips the header and the four ints per drawn piece; with 2 pieces, box 1 starts at 8 + 8
        // + 4 = 20.
        int mpIdx = 8 + (frameParts[idx][1] << 2) + (part << 2);
        return frameParts[idx][mpIdx] + offsetX;
    }

    public final int getPartY(int part) {
        int idx = currentFrame();
        if (part < 0 || part >= frameParts[idx][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int mpIdx = 8 + (frameParts[idx][1] << 2) + (part << 2) + 1;
        return frameParts[idx][mpIdx] + offsetY;
    }

    public final int getPartWidth(int part) {
        int idx = currentFrame();
        if (part < 0 || part >= frameParts[idx][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int mpIdx = 8 + (frameParts[idx][1] << 2) + (part << 2) + 2;
        return frameParts[idx][mpIdx];
    }

    public final int getPartHeight(int part) {
        int idx = currentFrame();
        if (part < 0 || part >= frameParts[idx][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int mpIdx = 8 + (frameParts[idx][1] << 2) + (part << 2) + 3;
        return frameParts[idx][mpIdx];
    }

    /**
     * Counts collision boxes, not drawn pieces.
     */
    public final int getPartCount() {
        return frameParts[currentFrame()][2];
    }

    /**
     * Compares the given rectangle with one collision box of the current frame: mode 1 tests
     * overlap and mode 2 containment.
     */
    private boolean collidesAt(int x, int y, int width, int height, int part, int mode) {
        if (!loaded) {
            return false;
        }
        int px = getPartX(part);
        int py = getPartY(part);
        int pw = getPartWidth(part);
        int ph = getPartHeight(part);
        if (mode == 1) {
            return rectsOverlap(px, py, pw, ph, x, y, width, height);
        }
        if (mode == 2) {
            // the given rectangle lies completely inside the part
            return y >= py && y + height <= py + ph && x >= px && x + width <= px + pw;
        }
        // Any mode other than 1 or 2 throws.
        throw new ArithmeticException();
    }

    public final boolean collidesWith(SpriteSheet other) {
        // True only when both sheets are loaded, both current frames have at least one box and the
        // first boxes of the two frames overlap.
        return other.loaded && loaded
                ? (getPartCount() != 0 && other.getPartCount() != 0)
                        && other.loaded && loaded
                        ? collidesAt(other.getPartX(0), other.getPartY(0), other.getPartWidth(0), other.getPartHeight(0), 0, 1)
                        : false
                : false;
    }

    public final boolean intersects(int x, int y, int width, int height) {
        // Tests the rectangle against the first collision box only; a frame without boxes gives
        // false.
        return !loaded ? false : (getPartCount() != 0) && collidesAt(x, y, width, height, 0, 1);
    }

    private static boolean rectsOverlap(int ax1, int ay1, int aw, int ah, int bx1, int by1, int bw, int bh) {
        // Edges are inclusive, so touching rectangles count as overlapping: a box at x 0 with
        // width 10 and one at x 10 satisfy 10 <= 10.
        return by1 + bh >= ay1 && by1 <= ay1 + ah && bx1 + bw >= ax1 && bx1 <= ax1 + aw;
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Frame header slots 4 to 7 give top, bottom, left and right in that order, shifted by the
     * offset.
     */
    public final int getTop() {
        return frameParts[currentFrame()][4] + offsetY;
    }

    public final int getBottom() {
        return frameParts[currentFrame()][5] + offsetY;
    }

    public final int getLeft() {
        return frameParts[currentFrame()][6] + offsetX;
    }

    public final int getRight() {
        return frameParts[currentFrame()][7] + offsetX;
    }

    public final void draw(Graphics g) {
        // The offset is snapshotted so that every piece uses the same origin.
        int ox = offsetX;
        int oy = offsetY;
        // A null Graphics throws even when nothing is loaded.
        if (g == null) {
            throw new NullPointerException();
        }
        if (!loaded) {
            return;
        }
        int clipX = g.getClipX(),
                clipY = g.getClipY(),
                clipW = g.getClipWidth(),
                clipH = g.getClipHeight(),
                trans = sequences[sequence][3],
                rect = 0;
        int idx;

        // Each piece is drawn through drawRegion with its own transform and anchor 20
        // (Graphics.TOP | Graphics.LEFT), skipping pieces that miss the clip.
        if (trans == 0) {
            idx = currentFrame();
            int parts = frameParts[idx][1];
            int count = 8;
            for (int i = 0; i < parts; ++i) {
                rect = frameParts[idx][count + 0];
                int dx = frameParts[idx][count + 1] + ox,
                        dy = frameParts[idx][count + 2] + oy,
                        _trans = frameParts[idx][count + 3],
                        sx = sourceRects[rect][0],
                        sy = sourceRects[rect][1],
                        sw = sourceRects[rect][2],
                        sh = sourceRects[rect][3];

                if (rectsOverlap(dx, dy, sw, sh, clipX, clipY, clipW, clipH)) {
                    g.drawRegion(image, sx, sy, sw, sh, _trans, dx, dy, 20);
                }
                count += 4;
            }
            return;
        }
        idx = currentFrame();
        int parts = frameParts[idx][1];
        int count = 8;
        for (int i = 0; i < parts; ++i) {
            rect = frameParts[idx][count + 0];
            int dx = frameParts[idx][count + 1] + ox,
                    dy = frameParts[idx][count + 2] + oy,
                    _trans = frameParts[idx][count + 3],
                    sx = sourceRects[rect][0],
                    sy = sourceRects[rect][1],
                    sw = sourceRects[rect][2],
                    sh = sourceRects[rect][3],
                    partx = ox - dx,
                    party = oy - dy;
            // The piece and sequence transforms combine through flipTable into the one
            // drawTransformed applies.
            int transFlag = flipTable[_trans][trans];
            // partx and party are the negated piece offsets, so each case mirrors the piece around
            // the offset point: with ox 100, a piece at x offset 5 and width 10 under transform 2
            // moves from 105 to 100 - (10 + 5) = 85, spanning 85 to 95 instead of 105 to 115.
            switch (trans) {
                case 1 ->
                    dy = oy - (sh - party);
                case 2 ->
                    dx = ox - (sw - partx);
                case 3 -> {
                    dx = ox - (sw - partx);
                    dy = oy - (sh - party);
                }
                // Transforms 4 to 7 swap the axes, so the screen x comes from the piece's y offset
                // and the other way round.
                case 4 -> {
                    dx = ox - party;
                    dy = oy - partx;
                }
                case 5 -> {
                    dx = ox - (sh - party);
                    dy = oy - partx;
                }
                case 6 -> {
                    dx = ox - party;
                    dy = oy - (sw - partx);
                }
                case 7 -> {
                    dx = ox - (sh - party);
                    dy = oy - (sw - partx);
                }
            }
            if (rectsOverlap(dx, dy, sw, sh, clipX, clipY, clipW, clipH)) {
                drawTransformed(g, image, sx, sy, sw, sh, transFlag, dx, dy, 20);
            }
            count += 4;
        }
    }

    /**
     * Draws the region (x, y, width, height) of img under transform trans with its top-left at
     * (ox, oy), using only clipping and drawImage.
     */
    private static void drawTransformed(Graphics g, Image img, int x, int y, int width, int height, int trans, int ox, int oy, int anchor) {
        if (g == null) {
            throw new NullPointerException();
        }
        if (img == null) {
            throw new NullPointerException();
        }
        // Range, size and bounds are all checked before the clip is touched, so a rejected call
        // leaves the Graphics unchanged.
        if (trans < 0 || trans > 7) {
            throw new IllegalArgumentException();
        }
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        if (x < 0 || y < 0) {
            throw new IllegalArgumentException();
        }
        if (x + width > img.getWidth() || y + height > img.getHeight()) {
            throw new IllegalArgumentException();
        }
        int clipX = g.getClipX(),
                clipY = g.getClipY(),
                clipW = g.getClipWidth(),
                clipH = g.getClipHeight();
        // The output area is width × height, or height × width when bit 4 of the transform swaps
        // the axes; clipRect intersects it with the caller's clip.
        if ((trans & 4) == 0) {
            g.clipRect(ox, oy, width, height);
        } else {
            g.clipRect(ox, oy, height, width);
        }
        int srcX = 0,
                srcY = 0,
                imgW = img.getWidth(),
                imgH = img.getHeight();
        switch (trans) {
            case 0 -> {
                // Without a transform the whole image is drawn shifted so the region lands at (ox,
                // oy), and the clip hides the rest.
                g.drawImage(img, ox - x, oy - y, 20);
                g.setClip(clipX, clipY, clipW, clipH);
                return;
            }
            // srcX and srcY locate the region inside the whole transformed image, so mirrored or
            // rotated regions are measured from the opposite edge.
            case 1 -> {
                srcX = x;
                srcY = imgH - (y + height);
            }
            case 2 -> {
                srcX = imgW - (x + width);
                srcY = y;
            }
            case 3 -> {
                srcX = imgW - (x + width);
                srcY = imgH - (y + height);
            }
            case 4 -> {
                srcX = y;
                srcY = x;
            }
            case 5 -> {
                srcX = imgH - (y + height);
                srcY = x;
            }
            case 6 -> {
                srcX = y;
                srcY = imgW - (x + width);
            }
            case 7 -> {
                srcX = imgH - (y + height);
                srcY = imgW - (x + width);
            }
        }
        // Drawing the whole transformed image at (drawX, drawY) would put the region at (ox, oy).
        int drawX = ox - srcX, drawY = oy - srcY;
        int innerClipX = g.getClipX();
        int innerClipY = g.getClipY();
        int innerClipRight = g.getClipX() + g.getClipWidth();
        int innerClipBottom = g.getClipY() + g.getClipHeight();
        // The transformed image's width and height swap for transforms that swap the axes.
        if ((trans & 4) != 0) {
            int tmp = imgW;
            imgW = imgH;
            imgH = tmp;
        }
        // x1 and y1 are where the visible area starts inside the transformed image, drawX2 and
        // drawY2 its screen start, and drawX0 and drawY0 the columns and rows left after trimming
        // at the clip's right and bottom; when the region fits the image and the caller's clip
        // contains it, x1 = srcX and the loop covers exactly the region.
        int x1 = Math.max(0, innerClipX - drawX),
                y1 = Math.max(0, innerClipY - drawY),
                drawX2 = Math.max(innerClipX, drawX),
                drawY2 = Math.max(innerClipY, drawY),
                drawX1 = drawX + imgW,
                drawY1 = drawY + imgH,
                x2 = imgW - x1,
                y2 = imgH - y1,
                drawX0 = x2 - Math.max(0, drawX1 - innerClipRight),
                drawY0 = y2 - Math.max(0, drawY1 - innerClipBottom),
                dstX = 0,
                dstY = 0,
                i = 0;
        // draw the transformed image pixel by pixel through a 1x1 clip
        while (i < drawY0) {
            int j = 0;
            while (j < drawX0) {
                // Maps the transformed position (x1 + j, y1 + i) back to the original image pixel
                // (dstX, dstY); transform 0 never reaches this point.
                switch (trans) {
                    case 1 -> {
                        dstX = x1 + j;
                        dstY = imgH - 1 - i - y1;
                    }
                    case 2 -> {
                        dstX = imgW - 1 - j - x1;
                        dstY = y1 + i;
                    }
                    case 3 -> {
                        dstX = imgW - 1 - j - x1;
                        dstY = imgH - 1 - i - y1;
                    }
                    case 4 -> {
                        dstX = y1 + i;
                        dstY = x1 + j;
                    }
                    case 5 -> {
                        dstX = y1 + i;
                        dstY = imgW - 1 - j - x1;
                    }
                    case 6 -> {
                        dstX = imgH - 1 - i - y1;
                        dstY = x1 + j;
                    }
                    case 7 -> {
                        dstX = imgH - 1 - i - y1;
                        dstY = imgW - 1 - j - x1;
                    }
                }
                // Each pixel costs one setClip and one full-image drawImage, placed so original
                // pixel (dstX, dstY) lands on the single visible screen pixel; a 16 × 16 region
                // therefore issues 256 image draws.
                g.setClip(drawX2 + j, drawY2 + i, 1, 1);
                g.drawImage(img, drawX2 + j - dstX, drawY2 + i - dstY, 20);
                ++j;
            }
            ++i;
        }
        // The per-pixel clips replaced the caller's clip, so the one saved on entry is restored.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
