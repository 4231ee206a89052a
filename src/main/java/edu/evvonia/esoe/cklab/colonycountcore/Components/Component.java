/*
 * Collects one grown region: its pixels, bounding box, an inner flag, shape measures, colour and
 * HOG feature vectors and a per-pixel copy of its image. Callers fill each field through the
 * setters; the class computes nothing itself.
 */
package edu.evvonia.esoe.cklab.colonycountcore.Components;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

public class Component {

    /**
     * getPixels returns this list itself, so callers adding to it change the component.
     */
    private List<Pixel> pixels = new ArrayList<>();
    private int xMin, xMax, yMin, yMax;
    /**
     * A component counts as inner until a caller clears this.
     */
    private boolean innerComponent = true;
    private double area, perimeter, shapeFactor, solidity;
    private float[] colorModel, HOGModel;
    private double[][][] image;

    public void addPixel(Pixel pixel) {
        pixels.add(pixel);
    }

    public List<Pixel> getPixels() {
        return pixels;
    }

    public int getxMin() {
        return xMin;
    }

    public void setxMin(int xMin) {
        this.xMin = xMin;
    }

    public int getxMax() {
        return xMax;
    }

    public void setxMax(int xMax) {
        this.xMax = xMax;
    }

    public int getyMin() {
        return yMin;
    }

    public void setyMin(int yMin) {
        this.yMin = yMin;
    }

    public int getyMax() {
        return yMax;
    }

    public void setyMax(int yMax) {
        this.yMax = yMax;
    }

    public boolean isInnerComponent() {
        return innerComponent;
    }

    public void setInnerComponent(boolean innerComponent) {
        this.innerComponent = innerComponent;
    }

    public double getArea() {
        return area;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public void setPerimeter(double perimeter) {
        this.perimeter = perimeter;
    }

    public void setShapeFactor(double shapeFactor) {
        this.shapeFactor = shapeFactor;
    }

    public double getSolidity() {
        return solidity;
    }

    public void setSolidity(double solidity) {
        this.solidity = solidity;
    }

    public void setColorModel(float[] colorModel) {
        this.colorModel = colorModel;
    }

    public void setHOGModel(float[] HOGModel) {
        this.HOGModel = HOGModel;
    }

    /**
     * Null until setImage runs.
     */
    public double[][][] getImage() {
        return image;
    }

    /**
     * keep the pixels of the colony as [rows][cols][channels]
     * @param mat image of the colony
     */
    public void setImage(Mat mat) {
        // Rows first, so an entry is read as image[y][x]; the innermost array comes from Mat.get
        // and has one value per channel, four for an RGBA Mat.
        image = new double[mat.rows()][mat.cols()][];
        for (int y = 0; y < mat.rows(); y++) {
            for (int x = 0; x < mat.cols(); x++) {
                // Mat.get takes row then column, matching the y, x loop order.
                image[y][x] = mat.get(y, x);
            }
        }
    }

}
