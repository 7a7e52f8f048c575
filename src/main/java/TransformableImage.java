/*
 * Keeps a sprite's own ARGB pixel copy so it can be drawn with alpha and mirroring applied in
 * place. Pixels and alphaMask are only changed when the requested transform or alpha differs from
 * lastTransform or lastAlpha. Transforms with bit 4 (axis swap) draw from a second image, built
 * once by transposing the pixels, so the in-place flips only ever mirror.
 */
import javax.microedition.lcdui.Graphics;

public final class TransformableImage extends Sprite {
  /**
   * Byte -1 is alpha 255 (opaque) and 0 hides the image. lastAlpha starts at 0, which applyAlpha
   * reads as "not prepared yet".
   */
  private byte alpha=-1, lastAlpha, lastTransform;
  private int[] pixels;
  private byte[] alphaMask;
  private TransformableImage flipped;

  public TransformableImage(Sprite sprite) {
    sprite.copyTo(this);
    initPixels(sprite);
  }

  private TransformableImage() {
  }

  private void copyFrom(TransformableImage sprite) {
    sprite.copyTo(this);
    // Width and height swap because the copy is transposed.
    frameWidth=sprite.frameHeight;
    frameHeight=sprite.frameWidth;

    // The source is made opaque and untransformed first, so the copy starts from the base image;
    // its alpha is restored afterwards, and drawTransformed re-flips it on its next draw.
    int savedAlpha=sprite.getAlpha();
    sprite.setAlpha(255);
    sprite.applyAlpha();
    sprite.setTransform(0);
    // A clockwise rotation followed by a horizontal mirror is a transpose.
    pixels=Sprite.rotateClockwise(sprite.pixels, sprite.frameWidth, sprite.frameHeight);
    Sprite.flipHorizontal(pixels, frameWidth, frameHeight);
    sprite.setAlpha(savedAlpha);
  }

  private void initPixels(Sprite sprite) {
    pixels=new int[frameWidth*frameHeight];
    BaseScreen.getPixels(sprite.image, pixels, 0, frameWidth, sprite.imageX, sprite.imageY, frameWidth, frameHeight);
  }

  /**
   * On first use, an opaque request needs no work. Otherwise buildMask picks a mode and lastAlpha
   * becomes 255 to match the normalised pixels. With a mask, each alpha becomes mask*(alpha+1)>>8;
   * for example, mask 255 and alpha 127 give 0x7F. Without a mask, the top byte is XORed by
   * alpha^lastAlpha, turning 0xFF into 0x80 for a new alpha of 0x80.
   */
  private void applyAlpha() {
    if(alpha==0)
      return;
    
    if(lastAlpha==0) {
      if((alpha&0x000000FF)==0xFF)
        return;
      else {
        buildMask();
        lastAlpha=(byte)-1;
      }
    }
    
    if(alphaMask!=null) {
      int mult=(alpha&0x000000FF)+1<<16;
      
      for(int i=pixels.length-1; i>=0; i--)
        pixels[i]=(alphaMask[i]&0xFF)*mult&0xFF000000|pixels[i]&0x00FFFFFF;
    }
    else {
      int diff=(alpha^lastAlpha)<<24;

      for(int i=pixels.length-1; i>=0; i--)
        if(pixels[i]!=0x00FF00FF)
          pixels[i]^=diff;
    }

    lastAlpha=alpha;
  }
  
  /**
   * If any pixel has partial alpha, a copy of all alpha bytes is kept. Otherwise pixels are forced
   * to fully opaque, or to the 0x00FF00FF marker where alpha was 0.
   */
  private void buildMask() {
    boolean translucent=false;

    for(int i=pixels.length-1; i>=0; i--)
      if((pixels[i]>>>24)!=0&&(pixels[i]>>>24)!=255) {
        translucent=true;
        break;
      }

    if(translucent) {
      alphaMask=new byte[pixels.length];

      for(int i=pixels.length-1; i>=0; i--)
        alphaMask[i]=(byte)(pixels[i]>>>24);
    }
    else {
      for(int i=pixels.length-1; i>=0; i--) {
        int pixel=pixels[i];

        if((pixel&0xFF000000)!=0)
          pixels[i]=(pixel&0x00FFFFFF)|0xFF000000;
        else
          pixels[i]=0x00FF00FF;
      }
    }
  }

  public final void drawFrame(Graphics g, int x, int y, int transform) {
    if(alpha==0)
      return;
    
    x+=transformX(transform);
    y+=transformY(transform);
    TransformableImage sprite=this;

    // The transposed copy is built on first need and given the current alpha, and the transform is
    // remapped for it.
    if((transform&4)!=0) {
      if(flipped==null) {
        flipped=new TransformableImage();
        flipped.copyFrom(this);
      }

      sprite=flipped;
      flipped.alpha=alpha;
      transform=Sprite.swapRotation(transform);
    }

    sprite.drawTransformed(g, x, y, transform);
  }

  private void drawTransformed(Graphics g, int x, int y, int transform) {
    if(lastTransform!=transform)
      setTransform(transform);

    if(alpha!=lastAlpha)
      applyAlpha();

    BaseScreen.drawPixels(g, pixels, 0, frameWidth, x, y, frameWidth, frameHeight, true);
  }

  public final void setAlpha(int alpha) {
    this.alpha=(byte)alpha;
  }

  private int getAlpha() {
    return alpha&0x000000FF;
  }

  public final boolean isTransformable() {
    return true;
  }

  public final Sprite toTransformable() {
    return this;
  }

  private void setTransform(int transform) {
    // XOR of the old and new transform is the flip that turns one into the other.
    Sprite.flipFrame(pixels, frameWidth, frameHeight, lastTransform^transform);

    if(alphaMask!=null)
      Sprite.flipFrameBytes(alphaMask, frameWidth, frameHeight, lastTransform^transform);
    
    lastTransform=(byte)transform;
  }
}
