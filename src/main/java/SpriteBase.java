/*
 * Holds an image with a stored position and anchor. drawAt draws the image at that position minus
 * a camera offset, passing anchor 0 rather than the stored anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteBase {
    public Image image;
    public int posX;
    public int posY;
    public int anchor;

    public final void setImageAt(Image img, int anchor, int x, int y) {
        this.anchor = anchor;
        image = img;
        posX = x;
        posY = y;
    }

    public final void drawAt(Graphics g,int x,int y) {
        drawImageAt(g, posX - x, posY - y, 0);
    }

    public final void drawImageAt(Graphics g,int x,int y,int anchor) {
        g.drawImage(image,x,y,anchor);
    }
}
