package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {

    public GameRenderer context;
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
    public int lineCount;
    public int scanLine;
    public int scanEnd;
    public int scanStart;
    public int fixedAccum;
    public int minY;
    public int maxY;
    public int maxWidth;
    public int xs[];
    public int ys[];

    public Painter(GameCanvas outerClass, GameRenderer Histroy) {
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
        context = Histroy;
        leftEdge = new int[context.screenHeight + 2];
        rightEdge = new int[context.screenHeight + 2];
        viewScaleX = 5000;
        viewScaleY = 5000;
        depthStep = 23;
        depthOffset = 10000;
        minDepth = depthOffset >> 2;
        centerX = -1 + context.halfWidth;
        horizonY = -5 + context.halfHeight;
        maxWidth = context.screenWidth;
    }

    public final void project(int x, int y, int z) {
        depth = z * depthStep + depthOffset;
        if (depth < minDepth) {
            depth = minDepth;
        }
        projX = x * viewScaleX / depth + centerX;
        projY = -(y * viewScaleY / depth) + horizonY;
    }

    // Effect flags in the upper bits: 0x100000 word wrap, 0x20000 shadow,
    // 0x40000 shaded gradient, 0x80000 stretched scanlines.
    public final int drawWrappedText(String s, int i, int j, int k) {
        int l = 0xffff & k;
        int i1 = graphics.getColor();
        if ((l & 0x10) == 0) {
            j -= context.fontHeight;
            l &= -97 & 0xffff;
            l |= 0x10;
        }
        if ((0x100000 & k) != 0) {
            int j1 = 0;
            int l1 = k & 0xffefffff;
            int i2 = -1;
            byte byte0 = 1;
            if ((k & 8) != 0) {
                byte0 = 0;
            }
            int j2 = 0;
            lineCount = 0;
            int l2 = 0;
            String s1;
            if ((j1 = (s1 = (new StringBuffer()).append(s).append("  ").toString()).length() - 1) > 1) {
                do {
                    if ((j2 = s1.indexOf(32, j2 + 1)) >= 0 && j2 < j1 && context.stringWidth(s1
                            .substring(l2, j2)) <= maxWidth) {
                        i2 = j2 + byte0;
                    } else {
                        if (i2 == -1) {
                            i2 = 0;
                            for (int k3 = l2; k3 <= j2; k3++) {
                                if (context.stringWidth(s1.substring(l2, k3)) > maxWidth) {
                                    i2 = k3 - 1;
                                    k3 = j2;
                                }
                            }

                        }
                        if (j2 >= j1) {
                            context.drawString(s1.substring(l2, j1), i, j, l1);
                        } else {
                            context.drawString(s1.substring(l2, i2), i, j, l1);
                            String s2 = s1.substring(i2, j1);
                            lineCount++;
                            j += context.fontHeight;
                            l2 = i2;
                            j2 = i2;
                            i2 = -1;
                            if (context.stringWidth(s2) < maxWidth) {
                                context.drawString(s2, i, j, l1);
                                j2 = j1;
                            }
                        }
                    }
                } while (j2 < j1);
            }
        } else if ((0x20000 & k) != 0) {
            graphics.setColor(0);
            graphics.drawString(s, i + 1, j + 1, l);
            graphics.setColor(i1);
            graphics.drawString(s, i, j, l);
        } else if ((0x40000 & k) != 0) {
            context.pushClip();
            context.unpackRgb(i1);
            graphics.setColor(0);
            graphics.drawString(s, i + 1, j + 1, l);
            for (int i3 = 0; i3 < context.fontOffset; i3 += 2) {
                if (i3 > context.fontOffset >> 1) {
                    context.red += 255 - context.red >> 1;
                    context.green += 255 - context.green >> 1;
                    context.blue += 255 - context.blue >> 1;
                }
                graphics.setColor(context.red, context.green, context.blue);
                graphics.setClip(0, j + i3, context.screenWidth, (context.fontHeight - (i3 << 1)) - 1);
                graphics.drawString(s, i, j, l);
            }

            context.popClip();
        } else if ((0x80000 & k) != 0) {
            if ((k & 0x10) == 0) {
                j += context.fontOffset;
            }
            context.pushClip();
            for (int j3 = 0; j3 <= context.fontHeight; j3++) {
                graphics.setClip(0, j + (j3 >> 1), context.screenWidth, 1);
                graphics.drawString(s, i, (j + (j3 << 1)) - context.fontHeight, l);
            }

            context.popClip();
        }
        return lineCount;
    }

    public final void drawScaledImage(int i, int j, int k, int l, int i1, int j1) {
        if (l > context.screenHeight | i1 < 0) {
            return;
        }
        j += context.frameBase[i];
        int k1 = (i1 - l) + 1;
        int i2 = (context.frameWidth[j] * k1) / context.frameHeight[j];
        short d = context.frameWidth[j];
        if (d - i2 < 6 & j1 == 0) {
            context.drawImageAligned(i, j - context.frameBase[i], k, l, 17);
            return;
        }

        int j2 = context.frameHeight[j];
        if (i2 - d > 0) {
            i2 = d;
        }
        if (k1 - j2 > 0) {
            k1 = j2;
        }
        int k2 = 3;
        if (k1 < j2 >> 1) {
            k2 = 2;
        }
        int l2 = d / k2;
        int i3 = j2 / k2;
        int j3 = i2 / k2;
        int k3 = k1 / k2;
        int l3 = l2 - j3 >> 1;
        int i4 = i3 - k3 >> 1;
        int l4 = (k - (i2 >> 1) - context.frameOffsetX[j]) - l3;
        int i5 = (l - context.frameOffsetY[j]) - i4;
        int j5 = l2 - j3;
        int k5 = i3 - k3;
        int j6 = l;
        for (int k6 = 0; k6 < k2; k6++) {
            int l5 = ((k - (i2 >> 1)) - (j1 * (k2 - k6)));
            int j7 = l4 - (j1 * (k2 - k6));
            for (int k7 = 0; k7 < k2; k7++) {
                graphics.setClip(l5, j6, j3, k3);
                graphics.drawImage(context.images[i], j7, i5, 20);
                j7 -= j5;
                l5 += j3;
            }

            i5 -= k5;
            j6 += k3;
        }

    }

    public final void drawTiledImage(int i, int j, int k, int l) {
        if (k > context.screenHeight | l < 0) {
            return;
        }
        int i1 = (l - k) + 1;
        int j1 = (context.imageWidth(i) * i1) / context.imageHeight(i);
        int k1 = context.imageWidth(i);
        if (k1 - j1 < 10) {
            context.drawImage(i, j, k, 17);
            return;
        }
        int l1 = context.imageHeight(i);
        if (j1 - k1 > 0) {
            j1 = k1;
        }
        if (i1 - l1 > 0) {
            i1 = l1;
        }
        // the image is cut into a 3x3 grid of cells
        int k3 = k1 / 3;
        int p3 = l1 / 3;
        int j3 = j1 / 3;
        int i3 = i1 / 3;
        int l3 = k3 - j3 >> 1;
        int i4 = p3 - i3 >> 1;
        int l4 = (j - (j1 >> 1)) - l3;
        int i5 = k - i4;
        int j5 = k3 - j3;
        int k5 = p3 - i3;
        int j6 = k;
        for (int k6 = 0; k6 < 3; k6++) {
            int l5 = j - (j1 >> 1);
            int j7 = l4;
            for (int k7 = 0; k7 < 3; k7++) {
                graphics.setClip(l5, j6, j3, i3);
                graphics.drawImage(context.images[i], j7, i5, 20);
                j7 -= j5;
                l5 += j3;
            }

            i5 -= k5;
            j6 += i3;
        }

    }

    // Fills leftEdge/rightEdge per scanline using 7-bit fixed-point stepping.
    private int buildEdges(int i, int j) {
        minY = context.screenHeight;
        maxY = 0;
        for (int k = i; k <= j; k++) {
            if (ys[k] >= maxY) {
                maxY = ys[k];
            }
            if (ys[k] <= minY) {
                minY = ys[k];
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
        int i1 = 0;
        int j1 = 0;
        for (int k1 = i; k1 <= j; k1++) {
            int l1 = 0;
            int i2 = 0;
            if (k1 < j) {
                l1 = k1;
                i2 = k1 + 1;
            } else {
                l1 = j;
                i2 = i;
            }
            if ((j1 = ys[i2] - ys[l1]) > 0) {
                fixedAccum = xs[l1] << 7;
                i1 = (xs[i2] - xs[l1] << 7) / j1;
                scanStart = ys[l1];
                scanEnd = ys[i2];
                if (scanEnd > context.screenHeight) {
                    scanEnd = context.screenHeight;
                }
                if (scanStart < 0) {
                    fixedAccum += i1 * -scanStart;
                    scanStart = 0;
                }
                if (i1 > 0) {
                    for (scanLine = scanStart; scanLine <= scanEnd; scanLine++) {
                        fixedAccum += i1;
                        rightEdge[scanLine] = fixedAccum >> 7;
                    }

                } else {
                    for (scanLine = scanStart; scanLine <= scanEnd; scanLine++) {
                        rightEdge[scanLine] = fixedAccum >> 7;
                        fixedAccum += i1;
                    }

                }
                if (scanEnd > 0) {
                    rightEdge[scanEnd] = xs[i2];
                }
                continue;
            }
            if (j1 < 0) {
                fixedAccum = xs[i2] << 7;
                i1 = (xs[i2] - xs[l1] << 7) / j1;
                scanStart = ys[i2];
                scanEnd = ys[l1];
                if (scanEnd > context.screenHeight) {
                    scanEnd = context.screenHeight;
                }
                if (scanStart < 0) {
                    fixedAccum += i1 * -scanStart;
                    scanStart = 0;
                }
                if (i1 > 0) {
                    for (scanLine = scanStart; scanLine <= scanEnd; scanLine++) {
                        leftEdge[scanLine] = fixedAccum >> 7;
                        fixedAccum += i1;
                    }

                } else {
                    for (scanLine = scanStart; scanLine <= scanEnd; scanLine++) {
                        fixedAccum += i1;
                        leftEdge[scanLine] = fixedAccum >> 7;
                    }

                }
                if (scanEnd > 0) {
                    leftEdge[scanEnd] = xs[l1];
                }
                continue;
            }
            if (scanLine < 0 || scanLine > context.screenHeight) {
                continue;
            }
            rightEdge[scanLine] = xs[l1];
        }

        return 0;
    }

    public final void fillPolygon(int i, int j) {
        if (buildEdges(i, j) == -1) {
            return;
        }
        int l = (((maxY - minY) >> 3) + 1);
        if (l > 4) {
            l = 4;
        }
        scanLine = minY;
        for (; scanLine < maxY; scanLine += l) {
            graphics.fillRect(leftEdge[scanLine], scanLine, rightEdge[scanLine] - leftEdge[scanLine], l);
        }
        minY = scanLine - l;
        for (scanLine = minY; scanLine <= maxY; scanLine++) {
            graphics.fillRect(leftEdge[scanLine], scanLine, rightEdge[scanLine] - leftEdge[scanLine], 1);
        }
    }

    public final void drawPolygonOutline(int i, int j) {
        int k = 0;
        int l = 1;
        for (int k1 = i; k1 <= j; k1++) {
            l &= xs[k1] < 0 ? 1 : 0;
        }
        if (l != 0) {
            return;
        }
        l = 1;
        for (int l1 = i; l1 <= j; l1++) {
            l &= xs[l1] > context.screenWidth ? 1 : 0;
        }
        if (l != 0) {
            return;
        }
        l = 1;
        for (int i2 = i; i2 <= j; i2++) {
            l &= ys[i2] < 0 ? 1 : 0;
        }
        if (l != 0) {
            return;
        }
        l = 1;
        for (int j2 = i; j2 <= j; j2++) {
            l &= ys[j2] > context.screenHeight ? 1 : 0;
        }
        if (l != 0) {
            return;
        }

        for (int k2 = i; k2 < j; k2++) {
            graphics.drawLine(xs[k2], ys[k2], xs[k2 + 1], ys[k2 + 1]);
        }
        graphics.drawLine(xs[j], ys[j], xs[i], ys[i]);
    }

    public final void drawLabel(int i, int j, int k, int l, int i1) {
        int j1 = j - 1;
        j1 = j1 >> 2;
        int k1 = j - 1 - (j1 << 2);
        k1 <<= 4;
        j1 <<= 3;
        if (i1 != 0) {
            graphics.setColor(40, 40, 40);
            graphics.setClip(k + i1, l + i1, 16, 8);
            graphics.fillRect(k + i1, l + i1, 16, 8);
        }
        graphics.setClip(k, l, 16, 8);
        context.drawImage(i, k - k1, l - j1, 0);
    }

    public int leftEdge[];
    public int rightEdge[];
}
