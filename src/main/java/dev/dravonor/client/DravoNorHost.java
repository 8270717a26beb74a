package dev.dravonor.client;

/** Gives access to the spellcheck overlay of the screen that hosts it. */
public interface DravoNorHost {
    /**
     * The overlay attached to the screen implementing this.
     */
    DravoNorOverlay dravonor$overlay();
}
