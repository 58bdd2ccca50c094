/*
 * Paints a full-screen splash: a centred logo over a white background, and a progress bar near the
 * top whose filled part grows with the public progress field.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    private Image logo;
    private int barWidth;
    public int progress = 0;

    public SplashCanvas() {
        barWidth = getWidth() - 6;
        setFullScreenMode(true);
        try {
            logo = Image.createImage("/res/images/nutiteq.png");
        } catch (Exception exception) {
            logo = null;
        }
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (logo != null) {
            graphics.drawImage(logo, (screenWidth >> 1) - (logo.getWidth() >> 1),
                    (screenHeight >> 1) - (logo.getHeight() >> 1),
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0x0);
        // The bar fills in sixths, with the division done first: a barWidth of 234 gives 39 pixels
        // per step, so progress 2 paints 78 pixels blue and the remaining 156 black, inside
        // 3-pixel side margins.
        graphics.fillRect(3 + barWidth / 6 * progress, 10, barWidth - barWidth / 6 * progress, 15);
        graphics.setColor(0xFF);
        graphics.fillRect(3, 10, barWidth / 6 * progress, 15);
        graphics.drawRect(3, 10, barWidth, 15);
    }
}
