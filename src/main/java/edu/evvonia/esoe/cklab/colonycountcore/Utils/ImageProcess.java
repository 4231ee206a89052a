package edu.evvonia.esoe.cklab.colonycountcore.Utils;

import edu.evvonia.esoe.cklab.colonycountcore.Components.Pixel;

public class ImageProcess {

    /**
     * Euclidean distance between the colors of two pixels
     */
    public static double RGBDistance(Pixel a, Pixel b) {
        // For 8-bit channels this ranges from 0 to about 441.7, which is black against white.
        return Math.sqrt(Math.pow(a.getR() - b.getR(), 2) + Math.pow(a.getG() - b.getG(), 2) + Math.pow(a.getB() - b.getB(), 2));
    }

}
