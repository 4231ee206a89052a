package edu.evvonia.esoe.cklab.colonycountcore.Components;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.MatOfFloat;

public class ColonyModel {

    /**
     * Running totals are never reset, so each mean covers every addition since construction.
     */
    private float[] colorModelSum = new float[24];
    private float[] HOGModelSum = new float[8];

    private List<Component> colonies = new ArrayList<>();
    private float[] colorModel = new float[24], HOGModel = new float[8];
    private MatOfFloat colorModelMat, HOGModelMat;

    private int totalNum;

    public MatOfFloat getHOGModelMat() {
        return HOGModelMat;
    }

    public void setHOGModelMat(float[] HOGModel) {
        this.HOGModelMat = new MatOfFloat(HOGModel);
    }

    public MatOfFloat getColorModelMat() {
        return colorModelMat;
    }

    public void setColorModelMat(float[] colorModel) {
        this.colorModelMat = new MatOfFloat(colorModel);
    }

    public List<Component> getColonies() {
        return colonies;
    }

    public float[] getColorModel() {
        return colorModel;
    }

    public float[] getHOGModel() {
        return HOGModel;
    }

    public void addColony(Component colony) {
        colonies.add(colony);
    }

    /**
     * add current color distribution information of a component to the total sum for all colonies
     * @param addValue current color distribution information of a colony
     */
    public void addToColorModel(float[] addValue) {
        addToModel(colorModelSum, addValue);
    }

    /**
     * add current HOG distribution information of a component to the total sum for all colonies
     * @param addValue current HOG distribution information of a colony
     */
    public void addToHOGModel(float[] addValue) {
        addToModel(HOGModelSum, addValue);
    }

    /**
     * Walks the length of the sum array, so addValue needs at least 24 color or 8 HOG entries.
     * Shorter input throws ArrayIndexOutOfBoundsException, and extra entries are ignored.
     */
    private void addToModel(float[] model, float[] addValue) {
        for (int i = 0; i < model.length; i++) {
            model[i] += addValue[i];
        }
    }

    /**
     * calculate the color and HOG distributions for all the colonies by calculating a mean value of each bin
     */
    public void computeModels() {
        computeColorModel();
        computeHOGModel();

        // The Mats are built from the freshly averaged arrays, so this must follow the compute
        // calls.
        setColorModelMat(getColorModel());
        setHOGModelMat(getHOGModel());
    }

    private void computeColorModel() {
        int total = getTotalNum();
        for (int i = 0; i < colorModelSum.length; i++) {
            // Float division by the int count, e.g. a sum of 12.0 over 4 colonies gives 3.0. A
            // count of 0 yields NaN or Infinity rather than an exception.
            colorModel[i] = colorModelSum[i] / total;
        }
    }

    private void computeHOGModel() {
        int total = getTotalNum();
        for (int i = 0; i < HOGModelSum.length; i++) {
            HOGModel[i] = HOGModelSum[i] / total;
        }
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void incrementTotalNum() {
        totalNum++;
    }

    /**
     * Overwrites any count built by incrementTotalNum with the stored colony count.
     */
    public void setTotalNum() {
        totalNum = colonies.size();
    }

}
