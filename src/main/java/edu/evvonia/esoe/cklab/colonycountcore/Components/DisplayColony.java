/*
 * Holds one counted colony for display: a centre as doubles and a whole-number radius, fixed by
 * the constructor with no setters.
 */
package edu.evvonia.esoe.cklab.colonycountcore.Components;

public class DisplayColony {

    private double x, y;
    private int radius;

    public DisplayColony(double x, double y, int radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getRadius() {
        return radius;
    }

}
