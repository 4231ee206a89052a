/*
 * Holds one pixel's colour as doubles and, when built with the first constructor, its position.
 */
package edu.evvonia.esoe.cklab.colonycountcore.Components;

public class Pixel {

    private int x, y;
    private double r, g, b;

    public Pixel(int x, int y, int r, int g, int b) {
        this.x = x;
        this.y = y;
        this.r = r;
        this.g = g;
        this.b = b;
    }

    /**
     * Leaves x and y at 0, so only the colour of such a pixel is meaningful.
     */
    public Pixel(double r, double g, double b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public double getR() {
        return r;
    }

    public double getG() {
        return g;
    }

    public double getB() {
        return b;
    }

}
