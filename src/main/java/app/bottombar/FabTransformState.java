package app.bottombar;

/** Cloneable state holding five float values of the button's shape. */
public final class FabTransformState extends animation.AnimationState implements Cloneable {
  public float scale;
  public float offsetX;
  public float offsetY;
  public float anchorX;
  public float anchorY;
}
