/*
 * Marks a viewer's animation ready, then feeds it key code -5 so keyPressed proceeds.
 */
package prilavel.com;

final class AnimationStarter implements Runnable {

  private final PageViewer canvas;

  AnimationStarter(final PageViewer viewer) {
    canvas = viewer;
  }

  public final void run() {
    PageViewer.setAnimationReady(canvas, true);
    canvas.keyPressed(-5);
  }
}
