package xpages;

import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Observateur qui permet d'attendre qu'une image soit entièrement dessinée.
 */
public class WaitingObserver implements ImageObserver {

    private boolean fini = false;

    public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Error and abort also end the wait, so attendre does not block forever on a broken image.
        // Returning false stops further updates.
        if ((infoflags & (ALLBITS | ERROR | ABORT)) != 0) {
            fini = true;
            notifyAll();
            return false;
        }
        return true;
    }

    /** Attend la fin du dessin de l'image. */
    public synchronized void attendre() {
        while (!fini) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // An interrupt ends the wait early, possibly before the image is complete, and the
                // interrupt flag is not restored.
                return;
            }
        }
    }
}
