/*
 * Draws the game's 2D and pseudo-3D primitives onto a MIDP Graphics, taking screen size, font
 * metrics, image tables and clip save/restore from the GameRenderer. project leaves a
 * perspective-projected point in projX/projY, while the polygon methods read screen points from
 * xs/ys over an inclusive index range. Filled polygons are rasterized through the shared
 * leftEdge/rightEdge row tables, which each fill rewrites. Images are shrunk by cropping the
 * border of each grid cell rather than resampling, and text can be wrapped or drawn with shadow,
 * gradient or stretched effects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {

    public GameRenderer context;
    /**
     * Target surface for every drawing method; the constructor does not set it, so it must be
     * assigned before any draw call.
     */
    public Graphics graphics;
    public int projX;
    public int projY;
    public int viewScaleX;
    public int viewScaleY;
    public int depthStep;
    public int depthOffset;
    public int minDepth;
    public int depth;
    public int centerX;
    public int horizonY;
    /**
     * Number of line breaks made by the last wrapped drawWrappedText call; the other text modes
     * leave it unchanged.
     */
    public int lineCount;
    public int scanLine;
    public int scanEnd;
    public int scanStart;
    public int fixedAccum;
    /**
     * Row span of the polygon last passed to buildEdges, clamped to 0..screenHeight; fillPolygon
     * later overwrites minY.
     */
    public int minY;
    public int maxY;
    public int maxWidth;
    /**
     * Screen points of the polygon being drawn; with 10 slots, the first and last indexes passed
     * to the polygon methods must lie in 0..9.
     */
    public int xs[];
    public int ys[];

    public Painter(GameCanvas canvas, GameRenderer renderer) {
        lineCount = 0;
        scanLine = 0;
        scanEnd = 0;
        scanStart = 0;
        fixedAccum = 0;
        minY = 0;
        maxY = 0;
        maxWidth = 0;
        xs = new int[10];
        ys = new int[10];
        System.out.println("Init Serv Optional....");
        context = renderer;
        // One slot per row 0..screenHeight inclusive, since buildEdges clamps rows to screenHeight
        // rather than screenHeight-1.
        leftEdge = new int[context.screenHeight + 2];
        rightEdge = new int[context.screenHeight + 2];
        viewScaleX = 5000;
        viewScaleY = 5000;
        depthStep = 23;
        depthOffset = 10000;
        minDepth = depthOffset >> 2;
        // Projection origin: x just left of center, horizon 5 pixels above the vertical middle.
        centerX = -1 + context.halfWidth;
        horizonY = -5 + context.halfHeight;
        maxWidth = context.screenWidth;
    }

    public final void project(int x, int y, int z) {
        // Example: z=0 gives depth 10000, so x=100 maps 50 pixels right of centerX; z=-400 would
        // give 800, clamped to 2500, which caps the scale at 2, four times the z=0 scale.
        depth = z * depthStep + depthOffset;
        if (depth < minDepth) {
            depth = minDepth;
        }
        projX = x * viewScaleX / depth + centerX;
        // Screen y grows downward, so y is negated to put positive heights above horizonY.
        projY = -(y * viewScaleY / depth) + horizonY;
    }

    // Effect flags in the upper bits: 0x100000 word wrap, 0x20000 shadow,
    // 0x40000 shaded gradient, 0x80000 stretched scanlines.
    public final int drawWrappedText(String text, int x, int y, int flags) {
        int anchor = 0xffff & flags;
        int color = graphics.getColor();
        // Without the TOP bit (0x10), the text is moved up one font height and re-anchored as TOP
        // with BOTTOM and BASELINE cleared (-97 masks out 0x60).
        if ((anchor & 0x10) == 0) {
            y -= context.fontHeight;
            anchor &= -97 & 0xffff;
            anchor |= 0x10;
        }
        // Lines are cut at the last space whose preceding text fits maxWidth and drawn with the
        // caller's flags minus the wrap bit, moving down one font height per line.
        if ((0x100000 & flags) != 0) {
            int end = 0;
            int lineFlags = flags & 0xffefffff;
            int breakAt = -1;
            // With the RIGHT bit (8), a line ends before its space so the blank does not shift
            // right-aligned text; otherwise the space stays on the line and the next line starts
            // after it.
            byte afterSpace = 1;
            if ((flags & 8) != 0) {
                afterSpace = 0;
            }
            int space = 0;
            lineCount = 0;
            int lineStart = 0;
            String padded;
            // end indexes the second appended space, so the first one always lies before end and
            // serves as the final break point; empty text gives end 1 and draws nothing.
            if ((end = (padded = (new StringBuffer()).append(text).append("  ").toString()).length() - 1) > 1) {
                do {
                    // A space whose preceding text still fits becomes the candidate break, and
                    // scanning continues to find a later one.
                    if ((space = padded.indexOf(32, space + 1)) >= 0 && space < end && context.stringWidth(padded
                            .substring(lineStart, space)) <= maxWidth) {
                        breakAt = space + afterSpace;
                    } else {
                        // No space fitted, so the word alone is too wide and is cut one character
                        // before the first prefix that exceeds maxWidth.
                        if (breakAt == -1) {
                            breakAt = 0;
                            for (int cut = lineStart; cut <= space; cut++) {
                                if (context.stringWidth(padded.substring(lineStart, cut)) > maxWidth) {
                                    breakAt = cut - 1;
                                    cut = space;
                                }
                            }

                        }
                        // The end of the text was reached: draw what remains, which ends with one
                        // pad space.
                        if (space >= end) {
                            context.drawString(padded.substring(lineStart, end), x, y, lineFlags);
                        } else {
                            // Draw up to the break, then try the remainder on the next line; if it
                            // fits, it is drawn at once and the loop ends, otherwise scanning
                            // resumes from breakAt.
                            context.drawString(padded.substring(lineStart, breakAt), x, y, lineFlags);
                            String rest = padded.substring(breakAt, end);
                            lineCount++;
                            y += context.fontHeight;
                            lineStart = breakAt;
                            space = breakAt;
                            breakAt = -1;
                            if (context.stringWidth(rest) < maxWidth) {
                                context.drawString(rest, x, y, lineFlags);
                                space = end;
                            }
                        }
                    }
                } while (space < end);
            }
        } else if ((0x20000 & flags) != 0) {
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.setColor(color);
            graphics.drawString(text, x, y, anchor);
        } else if ((0x40000 & flags) != 0) {
            context.pushClip();
            context.unpackRgb(color);
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, anchor);
            // Passes step two rows at a time, each clipped to a band starting row pixels below y
            // and fontHeight-2*row-1 tall, so later, lighter passes cover only the middle of the
            // glyphs.
            for (int row = 0; row < context.fontOffset; row += 2) {
                if (row > context.fontOffset >> 1) {
                    // Past half of fontOffset, each channel moves halfway to 255, e.g. red 100
                    // becomes 100 + (155 >> 1) = 177; minus binds tighter than >>.
                    context.red += 255 - context.red >> 1;
                    context.green += 255 - context.green >> 1;
                    context.blue += 255 - context.blue >> 1;
                }
                graphics.setColor(context.red, context.green, context.blue);
                graphics.setClip(0, y + row, context.screenWidth, (context.fontHeight - (row << 1)) - 1);
                graphics.drawString(text, x, y, anchor);
            }

            context.popClip();
        } else if ((0x80000 & flags) != 0) {
            // Tests the caller's flags, not the adjusted anchor, so non-TOP text moves back down
            // by fontOffset after the earlier fontHeight shift.
            if ((flags & 0x10) == 0) {
                y += context.fontOffset;
            }
            context.pushClip();
            // Each pass clips one pixel row at y + row/2 and offsets the text so roughly glyph row
            // fontHeight - 1.5*row lands there; with fontHeight 10, row 2 shows glyph row 7 at y+1
            // and row 4 glyph row 4 at y+2, giving an upside-down, squeezed copy.
            for (int row = 0; row <= context.fontHeight; row++) {
                graphics.setClip(0, y + (row >> 1), context.screenWidth, 1);
                graphics.drawString(text, x, (y + (row << 1)) - context.fontHeight, anchor);
            }

            context.popClip();
        }
        return lineCount;
    }

    /**
     * Draws a frame of image centered on x between screen rows top and bottom, shrinking it when
     * the span is shorter than the frame; a nonzero flip shears the rows sideways.
     */
    public final void drawScaledImage(int image, int frame, int x, int top, int bottom, int flip) {
        if (top > context.screenHeight | bottom < 0) {
            return;
        }
        frame += context.frameBase[image];
        int height = (bottom - top) + 1;
        int width = (context.frameWidth[frame] * height) / context.frameHeight[frame];
        short fullWidth = context.frameWidth[frame];
        // Within 6 pixels of full width and unsheared, the frame is drawn unscaled with
        // HCENTER|TOP (17).
        if (fullWidth - width < 6 & flip == 0) {
            context.drawImageAligned(image, frame - context.frameBase[image], x, top, 17);
            return;
        }

        int fullHeight = context.frameHeight[frame];
        // Never scales up: a span larger than the frame is clamped to its full size.
        if (width - fullWidth > 0) {
            width = fullWidth;
        }
        if (height - fullHeight > 0) {
            height = fullHeight;
        }
        // Below half height, a 2x2 grid is used instead of 3x3.
        int cells = 3;
        if (height < fullHeight >> 1) {
            cells = 2;
        }
        int fullCellWidth = fullWidth / cells;
        int fullCellHeight = fullHeight / cells;
        int cellWidth = width / cells;
        int cellHeight = height / cells;
        // Each shown cell is the centered part of a source cell, e.g. fullWidth 30, width 18 and 3
        // cells give trimX 2 and stepX 4, so the columns show source x 2-7, 12-17 and 22-27.
        int trimX = fullCellWidth - cellWidth >> 1;
        int trimY = fullCellHeight - cellHeight >> 1;
        // The whole sheet is drawn, and frameOffsetX/Y shift it so the frame's pixels fall inside
        // the clips.
        int imageX = (x - (width >> 1) - context.frameOffsetX[frame]) - trimX;
        int imageY = (top - context.frameOffsetY[frame]) - trimY;
        int stepX = fullCellWidth - cellWidth;
        int stepY = fullCellHeight - cellHeight;
        int clipY = top;
        for (int row = 0; row < cells; row++) {
            // Each row shifts left by flip*(cells-row): with flip 2 and 3 cells, rows move 6, 4
            // and 2 pixels.
            int clipX = ((x - (width >> 1)) - (flip * (cells - row)));
            int drawX = imageX - (flip * (cells - row));
            for (int column = 0; column < cells; column++) {
                // Every cell resets the clip, and it stays on the last cell after the method
                // returns.
                graphics.setClip(clipX, clipY, cellWidth, cellHeight);
                graphics.drawImage(context.images[image], drawX, imageY, 20);
                drawX -= stepX;
                clipX += cellWidth;
            }

            imageY -= stepY;
            clipY += cellHeight;
        }

    }

    /**
     * Same cell-cropping shrink for a whole image: always 3x3, no frame offsets or shear, and
     * drawn unscaled within 10 pixels of full width.
     */
    public final void drawTiledImage(int image, int x, int top, int bottom) {
        if (top > context.screenHeight | bottom < 0) {
            return;
        }
        int height = (bottom - top) + 1;
        int width = (context.imageWidth(image) * height) / context.imageHeight(image);
        int fullWidth = context.imageWidth(image);
        if (fullWidth - width < 10) {
            context.drawImage(image, x, top, 17);
            return;
        }
        int fullHeight = context.imageHeight(image);
        if (width - fullWidth > 0) {
            width = fullWidth;
        }
        if (height - fullHeight > 0) {
            height = fullHeight;
        }
        // the image is cut into a 3x3 grid of cells
        int fullCellWidth = fullWidth / 3;
        int fullCellHeight = fullHeight / 3;
        int cellWidth = width / 3;
        int cellHeight = height / 3;
        int trimX = fullCellWidth - cellWidth >> 1;
        int trimY = fullCellHeight - cellHeight >> 1;
        int imageX = (x - (width >> 1)) - trimX;
        int imageY = top - trimY;
        int stepX = fullCellWidth - cellWidth;
        int stepY = fullCellHeight - cellHeight;
        int clipY = top;
        for (int row = 0; row < 3; row++) {
            int clipX = x - (width >> 1);
            int drawX = imageX;
            for (int column = 0; column < 3; column++) {
                graphics.setClip(clipX, clipY, cellWidth, cellHeight);
                graphics.drawImage(context.images[image], drawX, imageY, 20);
                drawX -= stepX;
                clipX += cellWidth;
            }

            imageY -= stepY;
            clipY += cellHeight;
        }

    }

    // Fills leftEdge/rightEdge per scanline using 7-bit fixed-point stepping.
    private int buildEdges(int first, int last) {
        minY = context.screenHeight;
        maxY = 0;
        // The vertical extent is found first to reject polygons wholly above or below the screen,
        // or flat after clamping.
        for (int point = first; point <= last; point++) {
            if (ys[point] >= maxY) {
                maxY = ys[point];
            }
            if (ys[point] <= minY) {
                minY = ys[point];
            }
        }

        if (minY > context.screenHeight) {
            return -1;
        }
        if (maxY < 0) {
            return -1;
        }
        if (maxY > context.screenHeight) {
            maxY = context.screenHeight;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxY == minY) {
            return -1;
        }
        int step = 0;
        int dy = 0;
        // Each edge runs i to i+1, plus the closing edge last to first; with y growing down,
        // descending edges fill rightEdge and ascending ones fill leftEdge, so points are expected
        // to run clockwise on screen.
        for (int edge = first; edge <= last; edge++) {
            int from = 0;
            int to = 0;
            if (edge < last) {
                from = edge;
                to = edge + 1;
            } else {
                from = last;
                to = first;
            }
            if ((dy = ys[to] - ys[from]) > 0) {
                fixedAccum = xs[from] << 7;
                // step is the x change per row times 128, e.g. from (10,0) to (20,40) gives 32, a
                // quarter pixel per row.
                step = (xs[to] - xs[from] << 7) / dy;
                scanStart = ys[from];
                scanEnd = ys[to];
                if (scanEnd > context.screenHeight) {
                    scanEnd = context.screenHeight;
                }
                // Rows above the screen are skipped by advancing the accumulator as if they had
                // been walked.
                if (scanStart < 0) {
                    fixedAccum += step * -scanStart;
                    scanStart = 0;
                }
                // Adding before storing when x grows and after storing when it shrinks gives each
                // row the larger x, rounding the right boundary outward.
                if (step > 0) {
                    for (scanLine = scanStart; scanLine <= scanEnd; scanLine++) {
                        fixedAccum += step;
                        rightEdge[scanLine] = fixedAccum >> 7;
                    }

                } else {
                    for (scanLine = scanStart; scanLine <= scanEnd; scanLine++) {
                        rightEdge[scanLine] = fixedAccum >> 7;
                        fixedAccum += step;
                    }

                }
                if (scanEnd > 0) {
                    rightEdge[scanEnd] = xs[to];
                }
                continue;
            }
            if (dy < 0) {
                // Ascending edges are walked down from their top point; dy is negative, so step is
                // again the x change per row going down.
                fixedAccum = xs[to] << 7;
                step = (xs[to] - xs[from] << 7) / dy;
                scanStart = ys[to];
                scanEnd = ys[from];
                if (scanEnd > context.screenHeight) {
                    scanEnd = context.screenHeight;
                }
                if (scanStart < 0) {
                    fixedAccum += step * -scanStart;
                    scanStart = 0;
                }
                // Mirror of the right edge: each row takes the smaller x.
                if (step > 0) {
                    for (scanLine = scanStart; scanLine <= scanEnd; scanLine++) {
                        leftEdge[scanLine] = fixedAccum >> 7;
                        fixedAccum += step;
                    }

                } else {
                    for (scanLine = scanStart; scanLine <= scanEnd; scanLine++) {
                        fixedAccum += step;
                        leftEdge[scanLine] = fixedAccum >> 7;
                    }

                }
                if (scanEnd > 0) {
                    leftEdge[scanEnd] = xs[from];
                }
                continue;
            }
            // A horizontal edge only writes xs[from] into rightEdge at the row scanLine still
            // holds from the previous edge, when that row is on screen.
            if (scanLine < 0 || scanLine > context.screenHeight) {
                continue;
            }
            rightEdge[scanLine] = xs[from];
        }

        return 0;
    }

    public final void fillPolygon(int first, int last) {
        if (buildEdges(first, last) == -1) {
            return;
        }
        // Band height is span/8 + 1, capped at 4: minY 10 and maxY 50 give 4, so bands start at
        // 10, 14, ... 46 and the loop exits at 50; each band uses its top row's edges.
        int band = (((maxY - minY) >> 3) + 1);
        if (band > 4) {
            band = 4;
        }
        scanLine = minY;
        for (; scanLine < maxY; scanLine += band) {
            graphics.fillRect(leftEdge[scanLine], scanLine, rightEdge[scanLine] - leftEdge[scanLine], band);
        }
        // Redraws the last band row by row (46 to 50 in the example) so the bottom rows get their
        // own edges.
        minY = scanLine - band;
        for (scanLine = minY; scanLine <= maxY; scanLine++) {
            graphics.fillRect(leftEdge[scanLine], scanLine, rightEdge[scanLine] - leftEdge[scanLine], 1);
        }
    }

    /**
     * The outline is skipped only when every point lies beyond the same screen side.
     */
    public final void drawPolygonOutline(int first, int last) {
        int outside = 1;
        for (int point = first; point <= last; point++) {
            outside &= xs[point] < 0 ? 1 : 0;
        }
        if (outside != 0) {
            return;
        }
        outside = 1;
        for (int point = first; point <= last; point++) {
            outside &= xs[point] > context.screenWidth ? 1 : 0;
        }
        if (outside != 0) {
            return;
        }
        outside = 1;
        for (int point = first; point <= last; point++) {
            outside &= ys[point] < 0 ? 1 : 0;
        }
        if (outside != 0) {
            return;
        }
        outside = 1;
        for (int point = first; point <= last; point++) {
            outside &= ys[point] > context.screenHeight ? 1 : 0;
        }
        if (outside != 0) {
            return;
        }

        for (int point = first; point < last; point++) {
            graphics.drawLine(xs[point], ys[point], xs[point + 1], ys[point + 1]);
        }
        graphics.drawLine(xs[last], ys[last], xs[first], ys[first]);
    }

    /**
     * cell is 1-based in a 4-column grid of 16x8 tiles: cell 6 gives row 1, column 1, so the image
     * is drawn 16 left and 8 up and the 16x8 clip shows that tile.
     */
    public final void drawLabel(int image, int cell, int x, int y, int shadow) {
        int row = cell - 1;
        row = row >> 2;
        int column = cell - 1 - (row << 2);
        column <<= 4;
        row <<= 3;
        // A dark gray box offset by shadow pixels down-right is drawn beneath the tile.
        if (shadow != 0) {
            graphics.setColor(40, 40, 40);
            graphics.setClip(x + shadow, y + shadow, 16, 8);
            graphics.fillRect(x + shadow, y + shadow, 16, 8);
        }
        graphics.setClip(x, y, 16, 8);
        context.drawImage(image, x - column, y - row, 0);
    }

    /**
     * Left and right x of the polygon being filled, indexed by screen row and rewritten by
     * buildEdges.
     */
    public int leftEdge[];
    public int rightEdge[];
}
