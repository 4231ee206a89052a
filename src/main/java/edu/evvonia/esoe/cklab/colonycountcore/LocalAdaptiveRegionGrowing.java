/*
 * Counts colonies in a plate image by first separating background from foreground window by
 * window, then judging the leftover blobs by shape, colour and gradient. The 32×32 windows are
 * visited twice in an outward square spiral from the image centre. The first pass estimates each
 * window's background colour from its grey-level spread, a one-component PCA and region growing,
 * and blackens the background pixels it finds. The second pass grows regions again on an untouched
 * copy, this time seeding from background colours averaged over neighbouring windows. The
 * non-black connected blobs of that copy are then measured: round ones are accepted outright and
 * build colour and HOG models per size, and less round inner ones are accepted only when they
 * match the model for their size. Scan position, spiral state and the grid of background colours
 * are shared instance fields, so initialize runs before each pass, and the grid written by the
 * first pass is read by the second.
 */
package edu.evvonia.esoe.cklab.colonycountcore;

import Jama.Matrix;

import comirva.util.PCA;

import edu.evvonia.esoe.cklab.colonycountcore.Components.ColonyModel;
import edu.evvonia.esoe.cklab.colonycountcore.Components.Component;
import edu.evvonia.esoe.cklab.colonycountcore.Components.DisplayColony;
import edu.evvonia.esoe.cklab.colonycountcore.Components.Pixel;
import edu.evvonia.esoe.cklab.colonycountcore.Utils.ImageProcess;
import edu.evvonia.esoe.cklab.colonycountcore.Utils.StdStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class LocalAdaptiveRegionGrowing {


    static{
        // Loads the OpenCV native library once, when the class is first initialised; every Mat and
        // Imgproc call below needs it.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /**
     * Keeps a reference to the caller's Mat and converts it in place from RGBA to three-channel
     * BGR, so the caller's image changes too; all later colour code reads channel 0 as blue and
     * channel 2 as red.
     */
    public LocalAdaptiveRegionGrowing(Mat rawImg){
        mRawImg = rawImg;

        Imgproc.cvtColor(mRawImg, mRawImg, Imgproc.COLOR_RGBA2BGR);

        // The grid is sized for a 512×512 image: 512 / 32 gives 16 windows per side, and each cell
        // of mBackgroundModel holds one BGR triple.
        final int gridColNum = 512 / WINDOW_SIZE;  //16
        final int gridRowNum = 512 / WINDOW_SIZE;  //16

        mBackgroundModel = new double[gridRowNum][gridColNum][3];

        initialize(mRawImg);
    }

    /**
     * Runs a full detection with fresh scan state and an all-zero background grid. It works on a
     * clone, so region growing does not blacken the stored image and a second call starts from the
     * same pixels. Zero cells mean "no model yet", because get8NeighborBackgroundModel skips black
     * entries.
     */
    public List<DisplayColony> count(){
        initialize(mRawImg);
        mBackgroundModel = new double[512 / WINDOW_SIZE][512 / WINDOW_SIZE][3];

        return myAlgorithm(mRawImg.clone());

    }

    /**
     * Places the scan at the window just above and left of the image centre and resets the spiral.
     * For a 512×512 image, mYLoc and mXLoc become 256 − 32 = 224, which is grid cell (7, 7), and
     * mRadiusThre becomes 236. The first leg goes right with length 1, and the leg length grows
     * every second turn (see moveToNextGrid).
     */
    public void initialize(Mat rawImg){
        mSearchGridCount = 0;
        mYLoc = rawImg.rows() / 2 - WINDOW_SIZE;
        mXLoc = rawImg.cols() / 2 - WINDOW_SIZE;
        mRadiusThre = (rawImg.rows() / 2) - 20;
        mScanGoRight = true;
        mScanGoDown = false;
        mScanGoLeft = false;
        mScanGoTop = false;
        mScanIncrementTime = 2;
        mScanIncrementTimeCount = 0;
        mScanGridStride = 1;
        mScanGridStrideCount = mScanGridStride;
    }

    /**
     * Returns the detected colonies with centres and radii doubled. The first pass blackens rawImg
     * itself, because each roi below is a submat view into it. foregroundImg is cloned before that
     * pass, so the second pass starts from the original pixels. savedRawImg keeps the original
     * colours for the colour and HOG features.
     */
    public List<DisplayColony> myAlgorithm(Mat rawImg) {

        // pcaDone and disThre are set by the first window that shows foreground, and every later
        // window in both passes reuses that single distance threshold.
        boolean pcaDone = false;
        double disThre = 0;

        Mat foregroundImg = rawImg.clone();
        Mat savedRawImg = rawImg.clone();  // save raw image

        do {
            mSearchGridCount++;

            final int gridYLoc = mYLoc / WINDOW_SIZE;
            final int gridXLoc = mXLoc / WINDOW_SIZE;

            // The very first window has no visited neighbours to borrow a background from, so it
            // is handled on its own.
            if (mSearchGridCount == 1) {  // the center grid do not find background model from 8-neighbor grids

                Mat roi = rawImg.submat(mYLoc, mYLoc + WINDOW_SIZE, mXLoc, mXLoc + WINDOW_SIZE);
                Mat roiGray = new Mat();
                Imgproc.cvtColor(roi, roiGray, Imgproc.COLOR_BGR2GRAY);

                // A window whose grey levels span less than INTENSITY_THRE is treated as pure
                // background, and its mean colour becomes its model directly.
                DataWrapper wrapper = foregroundExist(roi, roiGray);

                boolean foregroundExist = wrapper.isForegroundExist();

                if (foregroundExist == true) {

                    // PCA gives both an estimated background colour and the spread of the
                    // projected pixels. The spread sets the colour distance threshold; for
                    // example, a spread of 30 gives 0.1302 × 30 + 21.604 ≈ 25.5.
                    wrapper = PCA(roi);
                    pcaDone = true;

                    double[] backgroundMean = wrapper.getBackgroundModel();

                    double pcaStddev = wrapper.getPcaStddev();

                    disThre = getDistThre(pcaStddev);

                    // Region growing blackens the background pixels of roi, and therefore of
                    // rawImg. It returns their size-weighted mean colour as the window's refined
                    // model.
                    wrapper = localAdaptiveRegionGrowing(roi, backgroundMean, disThre, gridYLoc, gridXLoc, 1);

                    backgroundMean = wrapper.getBackgroundModel();

                    mBackgroundModel[gridYLoc][gridXLoc] = backgroundMean;

                } else {
                    double[] backgroundMean = wrapper.getBackgroundModel();
                    mBackgroundModel[gridYLoc][gridXLoc] = backgroundMean;
                }


            } else {

                Mat roi = rawImg.submat(mYLoc, mYLoc + WINDOW_SIZE, mXLoc, mXLoc + WINDOW_SIZE);
                Mat roiGray = new Mat();
                Imgproc.cvtColor(roi, roiGray, Imgproc.COLOR_BGR2GRAY);

                // Once the threshold exists, each window seeds from the averaged models of the
                // surrounding cells already filled in, instead of running PCA again.
                if (pcaDone == true) {

                    double[] backgroundMean = get8NeighborBackgroundModel(gridYLoc, gridXLoc);

                    DataWrapper wrapper = localAdaptiveRegionGrowing(roi, backgroundMean, disThre, gridYLoc, gridXLoc, 1);

                    backgroundMean = wrapper.getBackgroundModel();
                    mBackgroundModel[gridYLoc][gridXLoc] = backgroundMean;

                } else {

                    // Until some window shows foreground, windows get the same test as the first
                    // one. The first foreground window found here runs PCA and fixes disThre for
                    // the rest of the run.
                    DataWrapper wrapper = foregroundExist(roi, roiGray);

                    boolean foregroundExist = wrapper.isForegroundExist();

                    if (foregroundExist == true) {

                        wrapper = PCA(roi);
                        pcaDone = true;

                        double[] backgroundMean = wrapper.getBackgroundModel();

                        double pcaStddev = wrapper.getPcaStddev();

                        disThre = getDistThre(pcaStddev);

                        wrapper = localAdaptiveRegionGrowing(roi, backgroundMean, disThre, gridYLoc, gridXLoc, 0);

                        backgroundMean = wrapper.getBackgroundModel();

                        mBackgroundModel[gridYLoc][gridXLoc] = backgroundMean;

                    } else {
                        double[] backgroundMean = wrapper.getBackgroundModel();
                        mBackgroundModel[gridYLoc][gridXLoc] = backgroundMean;
                    }
                }

            }

            // Advances along the spiral; the loop ends once either coordinate leaves the 0 to 512
            // range.
            moveToNextGrid();

        }while (mXLoc >= 0 && mYLoc >= 0 && mXLoc <= 512 && mYLoc <= 512);

        // Resets the spiral so the second pass visits windows in the same order. mBackgroundModel
        // is kept, so each window now averages first-pass models together with ones already
        // updated in this pass.
        initialize(mRawImg);

        do {
            mSearchGridCount++;

            final int gridYLoc = mYLoc / WINDOW_SIZE;
            final int gridXLoc = mXLoc / WINDOW_SIZE;


            // This pass grows on foregroundImg, the clone taken before the first pass, so the
            // final foreground mask is built with neighbourhood-averaged background colours from
            // the start.
            Mat roi = foregroundImg.submat(mYLoc, mYLoc + WINDOW_SIZE, mXLoc, mXLoc + WINDOW_SIZE);

            double[] backgroundMean = get8NeighborBackgroundModel(gridYLoc, gridXLoc);

            DataWrapper wrapper = localAdaptiveRegionGrowing(roi, backgroundMean, disThre, gridYLoc, gridXLoc, 0);

            backgroundMean = wrapper.getBackgroundModel();
            mBackgroundModel[gridYLoc][gridXLoc] = backgroundMean;

            moveToNextGrid();

        }while (mXLoc >= 0 && mYLoc >= 0 && mXLoc <= 512 && mYLoc <= 512);

        // Each non-black 4-connected blob left in foregroundImg is a foreground component. Each
        // one is either accepted as a colony, kept as a candidate, or dropped.
        List<DisplayColony> colonyList = new ArrayList<>();
        List<Component> foregrounds = connectedComponent(foregroundImg);
        List<Component> candidateColonyList = new ArrayList<>();

        // One model per patch size; each collects the colour and HOG vectors of accepted colonies
        // whose bounding box fits that size.
        ColonyModel colonyModel4_4 = new ColonyModel();
        ColonyModel colonyModel8_8 = new ColonyModel();
        ColonyModel colonyModel16_16 = new ColonyModel();
        ColonyModel colonyModel24_24 = new ColonyModel();
        ColonyModel colonyModel32_32 = new ColonyModel();
        ColonyModel colonyModel48_48 = new ColonyModel();

        // Sums the pixel counts of accepted colonies and, after the loop, is divided by their
        // number; candidate areas are compared with this mean.
        double colonyMeanArea = 0;

        final int rawImgCenterY = rawImg.rows() / 2;
        final int rawImgCenterX = rawImg.cols() / 2;

        for (Component foreground : foregrounds) {
            final int xMin = foreground.getxMin();
            final int xMax = foreground.getxMax();
            final int yMin = foreground.getyMin();
            final int yMax = foreground.getyMax();

            // The mask has a one-pixel black margin on every side (hence +3 rather than +1), so
            // findContours sees a closed outline even when the blob fills its bounding box. Pixel
            // coordinates are shifted by −min + 1 to match.
            Mat componentMask = Mat.zeros((yMax - yMin) + 3, (xMax - xMin) + 3, CvType.CV_8UC1);


            List<Pixel> pixels = foreground.getPixels();

            boolean isOuterComponent = false;
            for (Pixel pixel : pixels) {
                final int y = pixel.getY() - yMin + 1;
                final int x = pixel.getX() - xMin + 1;

                componentMask.put(y, x, new double[]{255});

                final int actualY = pixel.getY();
                final int actualX = pixel.getX();

                // A single pixel farther than mRadiusThre from the image centre sets the
                // component's inner flag to false. The candidate test below requires that flag,
                // while outright acceptance by shape does not look at it.
                if(isOuterComponent == false && distance(actualX, actualY, rawImgCenterX, rawImgCenterY) > mRadiusThre){
                    isOuterComponent = true;
                    foreground.setInnerComponent(false);
                }

            }

            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();

            Imgproc.findContours(componentMask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            // Only the first external contour is measured; the mask holds one 4-connected blob,
            // which gives a single outer outline.
            MatOfPoint cnt = contours.get(0);

            MatOfPoint2f cnt_f = new MatOfPoint2f(cnt.toArray());

            MatOfInt convexHullIndices = new MatOfInt();

            double area = Imgproc.contourArea(cnt);
            double perimeter = Imgproc.arcLength(cnt_f, true);
            // convexHull returns indices into cnt, which matOfInt2MatOfPoint turns back into
            // points so contourArea can measure the hull.
            Imgproc.convexHull(cnt, convexHullIndices);
            MatOfPoint convexHull = matOfInt2MatOfPoint(cnt, convexHullIndices);
            double convexHullArea = Imgproc.contourArea(convexHull);

            double solidity = 0;
            double shapeFactor = 0;

            // Shape factor is 1 for a circle and lower for elongated or ragged outlines. For
            // example, a 10×10 square has area 100 and perimeter 40, giving 4π·100 / 1600 ≈ 0.785.
            // Both ratios stay 0 when their divisor is 0.
            if (perimeter != 0) {
                shapeFactor = (4 * Math.PI * area) / (perimeter * perimeter);
            }

            if (convexHullArea != 0) {
                solidity = (area / convexHullArea);
            }

            foreground.setArea(area);
            foreground.setPerimeter(perimeter);
            foreground.setShapeFactor(shapeFactor);
            foreground.setSolidity(solidity);

            // Components rounder than SHAPE_FAC_THRE are accepted without further tests and feed
            // the per-size models.
            if (shapeFactor > SHAPE_FAC_THRE) {
                double centerX = (xMin + xMax) / 2.0;
                double centerY = (yMin + yMax) / 2.0;

                double r = 0;
                // The radius is half the longer side of the bounding box. Both operands are ints,
                // so the division truncates; for example, yMax − yMin = 9 gives 4.
                if ((yMax - yMin) >= (xMax - xMin)) {
                    r = (yMax - yMin) / 2;
                } else {
                    r = (xMax - xMin) / 2;
                }

                colonyList.add(new DisplayColony(centerX * 2, centerY * 2, (int) (r * 2)));

                int colonyHeight = (yMax - yMin) + 1;
                int colonyWidth = (xMax - xMin) + 1;

                colonyMeanArea += foreground.getPixels().size();

                Mat colonyRoi = null;
                // Picks the smallest square size among 4, 8, 16, 24 and 32 that holds the bounding
                // box; larger boxes all use 48. For example, a 10×7 box gives 16.
                if (colonyHeight <= 4 && colonyWidth <= 4) {
                    colonyRoi = Mat.zeros(4, 4, CvType.CV_8UC3);
                } else if (colonyHeight <= 8 && colonyWidth <= 8) {
                    colonyRoi = Mat.zeros(8, 8, CvType.CV_8UC3);
                } else if (colonyHeight <= 16 && colonyWidth <= 16) {
                    colonyRoi = Mat.zeros(16, 16, CvType.CV_8UC3);
                } else if (colonyHeight <= 24 && colonyWidth <= 24) {
                    colonyRoi = Mat.zeros(24, 24, CvType.CV_8UC3);
                } else if (colonyHeight <= 32 && colonyWidth <= 32) {
                    colonyRoi = Mat.zeros(32, 32, CvType.CV_8UC3);
                } else {
                    colonyRoi = Mat.zeros(48, 48, CvType.CV_8UC3);
                }

                final int halfColonyRoiHeight = colonyRoi.rows() / 2;
                final int halfColonyRoiWidth = colonyRoi.cols() / 2;

                final int colonyCenterY = (yMin + yMax) / 2;
                final int colonyCenterX = (xMin + xMax) / 2;

                int[] histB = new int[HIST_BIN_NUM];
                int[] histG = new int[HIST_BIN_NUM];
                int[] histR = new int[HIST_BIN_NUM];
                // Copies a size×size patch of original colours centred on the box centre. Rows run
                // from centre − half + 1 to centre + half; for example, centre 100 with size 16
                // gives rows 93 to 108, which is 16 rows. Positions outside the image return null
                // from Mat.get, so they stay black in the patch and stay out of the histograms.
                for (int y = colonyCenterY - halfColonyRoiHeight + 1; y <= colonyCenterY + halfColonyRoiHeight; y++) {
                    for (int x = colonyCenterX - halfColonyRoiWidth + 1; x <= colonyCenterX + halfColonyRoiWidth; x++) {
                        double[] bgr = savedRawImg.get(y, x);

                        if (bgr != null) {

                            colonyRoi.put(y - (colonyCenterY - halfColonyRoiHeight + 1), x - (colonyCenterX - halfColonyRoiWidth + 1), bgr);
                            // With 8 bins of width 32, a channel value of 200 falls in bin 6.
                            int bBin = getColorBin((int)bgr[0], HIST_BIN_NUM);
                            int gBin = getColorBin((int)bgr[1], HIST_BIN_NUM);
                            int rBin = getColorBin((int)bgr[2], HIST_BIN_NUM);

                            histB[bBin]++;
                            histG[gBin]++;
                            histR[rBin]++;
                        }
                    }
                }

                // Each channel histogram is scaled so its tallest bin is 1. The three are joined
                // in B, G, R order into a 24-value colour model.
                float[] normalizedHistB = normalizeHistogram(histB);
                float[] normalizedHistG = normalizeHistogram(histG);
                float[] normalizedHistR = normalizeHistogram(histR);
                float[] colonyColorModel = concatColorModel(normalizedHistB, normalizedHistG, normalizedHistR);

                float[] gradientModel = getHOG(colonyRoi);

                foreground.setColorModel(colonyColorModel);
                foreground.setHOGModel(gradientModel);
                foreground.setImage(colonyRoi);


                // The model is chosen by patch size, not by the raw box, so the final branch takes
                // every colony whose box exceeded 32.
                colonyHeight = colonyRoi.rows();

                if (colonyHeight == 4) {
                    colonyModel4_4.addToColorModel(colonyColorModel);
                    colonyModel4_4.addToHOGModel(gradientModel);
                    colonyModel4_4.addColony(foreground);
                } else if (colonyHeight == 8) {
                    colonyModel8_8.addToColorModel(colonyColorModel);
                    colonyModel8_8.addToHOGModel(gradientModel);
                    colonyModel8_8.addColony(foreground);
                } else if (colonyHeight == 16) {
                    colonyModel16_16.addToColorModel(colonyColorModel);
                    colonyModel16_16.addToHOGModel(gradientModel);
                    colonyModel16_16.addColony(foreground);
                } else if (colonyHeight == 24) {
                    colonyModel24_24.addToColorModel(colonyColorModel);
                    colonyModel24_24.addToHOGModel(gradientModel);
                    colonyModel24_24.addColony(foreground);
                } else if (colonyHeight == 32) {
                    colonyModel32_32.addToColorModel(colonyColorModel);
                    colonyModel32_32.addToHOGModel(gradientModel);
                    colonyModel32_32.addColony(foreground);
                } else {
                    colonyModel48_48.addToColorModel(colonyColorModel);
                    colonyModel48_48.addToHOGModel(gradientModel);
                    colonyModel48_48.addColony(foreground);
                }

            } else if (foreground.isInnerComponent() == true && shapeFactor >= SHAPE_FAC_LOWER_THRE) {
                candidateColonyList.add(foreground);
            }
        }

        // Mean pixel count per accepted colony; candidates are later compared with it using their
        // contour area.
        colonyMeanArea /= colonyList.size();

        colonyModel4_4.setTotalNum();
        colonyModel8_8.setTotalNum();
        colonyModel16_16.setTotalNum();
        colonyModel24_24.setTotalNum();
        colonyModel32_32.setTotalNum();
        colonyModel48_48.setTotalNum();

        // When fewer than COLONY_NUM_THRE colonies landed in the 4×4 model, every larger accepted
        // colony is shrunk to 4×4 and its colour and HOG vectors are added too. This raises the
        // model's count without adding the colony to its colony list.
        if (colonyModel4_4.getTotalNum() < COLONY_NUM_THRE) {
            Mat colonyResized = new Mat();
            for (Component colony : colonyModel8_8.getColonies()) {
                Mat colonyRoi = getMatFromDoubleArray(colony.getImage());
                Imgproc.resize(colonyRoi, colonyResized, new Size(4, 4));
                colonyModel4_4.addToColorModel(getColorModel(colonyResized));
                colonyModel4_4.addToHOGModel(getHOG(colonyResized));
                colonyModel4_4.incrementTotalNum();
            }

            for (Component colony : colonyModel16_16.getColonies()) {
                Mat colonyRoi = getMatFromDoubleArray(colony.getImage());
                Imgproc.resize(colonyRoi, colonyResized, new Size(4, 4));
                colonyModel4_4.addToColorModel(getColorModel(colonyResized));
                colonyModel4_4.addToHOGModel(getHOG(colonyResized));
                colonyModel4_4.incrementTotalNum();
            }

            for (Component colony : colonyModel24_24.getColonies()) {
                Mat colonyRoi = getMatFromDoubleArray(colony.getImage());
                Imgproc.resize(colonyRoi, colonyResized, new Size(4, 4));
                colonyModel4_4.addToColorModel(getColorModel(colonyResized));
                colonyModel4_4.addToHOGModel(getHOG(colonyResized));
                colonyModel4_4.incrementTotalNum();
            }

            for (Component colony : colonyModel32_32.getColonies()) {
                Mat colonyRoi = getMatFromDoubleArray(colony.getImage());
                Imgproc.resize(colonyRoi, colonyResized, new Size(4, 4));
                colonyModel4_4.addToColorModel(getColorModel(colonyResized));
                colonyModel4_4.addToHOGModel(getHOG(colonyResized));
                colonyModel4_4.incrementTotalNum();
            }

            for (Component colony : colonyModel48_48.getColonies()) {
                Mat colonyRoi = getMatFromDoubleArray(colony.getImage());
                Imgproc.resize(colonyRoi, colonyResized, new Size(4, 4));
                colonyModel4_4.addToColorModel(getColorModel(colonyResized));
                colonyModel4_4.addToHOGModel(getHOG(colonyResized));
                colonyModel4_4.incrementTotalNum();
            }

        }

        // The same borrowing for the 8×8 model, using only the 16 to 48 models; the larger models
        // never borrow.
        if (colonyModel8_8.getTotalNum() < COLONY_NUM_THRE) {
            Mat colonyResized = new Mat();
            for (Component colony : colonyModel16_16.getColonies()) {
                Mat colonyRoi = getMatFromDoubleArray(colony.getImage());
                Imgproc.resize(colonyRoi, colonyResized, new Size(8, 8));
                colonyModel8_8.addToColorModel(getColorModel(colonyResized));
                colonyModel8_8.addToHOGModel(getHOG(colonyResized));
                colonyModel8_8.incrementTotalNum();
            }

            for (Component colony : colonyModel24_24.getColonies()) {
                Mat colonyRoi = getMatFromDoubleArray(colony.getImage());
                Imgproc.resize(colonyRoi, colonyResized, new Size(8, 8));
                colonyModel8_8.addToColorModel(getColorModel(colonyResized));
                colonyModel8_8.addToHOGModel(getHOG(colonyResized));
                colonyModel8_8.incrementTotalNum();
            }

            for (Component colony : colonyModel32_32.getColonies()) {
                Mat colonyRoi = getMatFromDoubleArray(colony.getImage());
                Imgproc.resize(colonyRoi, colonyResized, new Size(8, 8));
                colonyModel8_8.addToColorModel(getColorModel(colonyResized));
                colonyModel8_8.addToHOGModel(getHOG(colonyResized));
                colonyModel8_8.incrementTotalNum();
            }

            for (Component colony : colonyModel48_48.getColonies()) {
                Mat colonyRoi = getMatFromDoubleArray(colony.getImage());
                Imgproc.resize(colonyRoi, colonyResized, new Size(8, 8));
                colonyModel8_8.addToColorModel(getColorModel(colonyResized));
                colonyModel8_8.addToHOGModel(getHOG(colonyResized));
                colonyModel8_8.incrementTotalNum();
            }
        }

        // computeModels runs after every add, borrowed vectors included, and before any
        // getColorModelMat or getHOGModelMat call below.
        colonyModel4_4.computeModels();
        colonyModel8_8.computeModels();
        colonyModel16_16.computeModels();
        colonyModel24_24.computeModels();
        colonyModel32_32.computeModels();
        colonyModel48_48.computeModels();

        for (Component candidateColony : candidateColonyList) {

            double solidity = candidateColony.getSolidity();

            double area = candidateColony.getArea();

            // A candidate is dropped when its contour area exceeds AREA_THRE_FACTOR times the mean
            // accepted pixel count, or when its solidity is below SOLIDITY_THRE. For example, with
            // a mean of 40, any area over 200 is skipped.
            if (area > colonyMeanArea * AREA_THRE_FACTOR || solidity < SOLIDITY_THRE) {
                continue;
            }

            final int xMin = candidateColony.getxMin();
            final int xMax = candidateColony.getxMax();
            final int yMin = candidateColony.getyMin();
            final int yMax = candidateColony.getyMax();

            final int imgHeight = (yMax - yMin) + 1;
            final int imgWidth = (xMax - xMin) + 1;

            int imageSize = 0;

            // Same size choice as for accepted colonies, so a candidate is compared with colonies
            // of a similar box.
            if (imgHeight <= 4 && imgWidth <= 4) {
                imageSize = 4;
            } else if (imgHeight <= 8 && imgWidth <= 8) {
                imageSize = 8;
            } else if (imgHeight <= 16 && imgWidth <= 16) {
                imageSize = 16;
            } else if (imgHeight <= 24 && imgWidth <= 24) {
                imageSize = 24;
            } else if (imgHeight <= 32 && imgWidth <= 32) {
                imageSize = 32;
            } else {
                imageSize = 48;
            }

            final int halfImageSize = imageSize / 2;
            final int matCenterY = (yMin + yMax) / 2;
            final int matCenterX = (xMin + xMax) / 2;

            // The patch is a view into savedRawImg and spans centre − half + 1 to centre + half
            // inclusive, matching the accepted-colony patches.
            Mat candidateColonyRoi = savedRawImg.submat(matCenterY - halfImageSize + 1, matCenterY + halfImageSize + 1, matCenterX - halfImageSize + 1, matCenterX + halfImageSize + 1);

            final int originalSize = candidateColonyRoi.rows();

            boolean changed;
            int finalSize = originalSize;

            // step down to the next smaller size that has a colony model
            do {
                // Sizes 16 to 48 step down one size at a time while their model holds no colonies,
                // stopping at 8. For example, a 48 patch with no 48 or 32 colonies but some 24
                // colonies ends at 24. Sizes 4 and 8 never change.
                changed = false;
                if (finalSize == 48 && colonyModel48_48.getTotalNum() == 0) {
                    changed = true;
                    finalSize = 32;
                } else if (finalSize == 32 && colonyModel32_32.getTotalNum() == 0) {
                    changed = true;
                    finalSize = 24;
                } else if (finalSize == 24 && colonyModel24_24.getTotalNum() == 0) {
                    changed = true;
                    finalSize = 16;
                } else if (finalSize == 16 && colonyModel16_16.getTotalNum() == 0) {
                    changed = true;
                    finalSize = 8;
                }

            }
            while(changed == true && finalSize!= 8);

            // The patch is shrunk to the chosen size so its features have the same length and
            // scale as the model it is compared with.
            if (originalSize != finalSize) {
                Imgproc.resize(candidateColonyRoi, candidateColonyRoi, new Size(finalSize, finalSize));
            }

            float[] candidateColonyColorModel = getColorModel(candidateColonyRoi);
            float[] candidateColonyHOGModel = getHOG(candidateColonyRoi);

            MatOfFloat candidateColonyColorModelMat = new MatOfFloat(candidateColonyColorModel);
            MatOfFloat candidateColonyHOGModelMat = new MatOfFloat(candidateColonyHOGModel);

            double similarityColor = 0;
            double similarityHOG = 0;

            // Colour similarity is OpenCV's correlation, which ranges from −1 to 1. HOG similarity
            // is the histogram intersection, the sum of the element-wise minima.
            if (finalSize == 4) {
                similarityColor = Imgproc.compareHist(candidateColonyColorModelMat, colonyModel4_4.getColorModelMat(), Imgproc.HISTCMP_CORREL);
                similarityHOG = Imgproc.compareHist(candidateColonyHOGModelMat, colonyModel4_4.getHOGModelMat(), Imgproc.HISTCMP_INTERSECT);
            } else if (finalSize == 8) {
                similarityColor = Imgproc.compareHist(candidateColonyColorModelMat, colonyModel8_8.getColorModelMat(), Imgproc.HISTCMP_CORREL);
                similarityHOG = Imgproc.compareHist(candidateColonyHOGModelMat, colonyModel8_8.getHOGModelMat(), Imgproc.HISTCMP_INTERSECT);
            } else if (finalSize == 16) {
                similarityColor = Imgproc.compareHist(candidateColonyColorModelMat, colonyModel16_16.getColorModelMat(), Imgproc.HISTCMP_CORREL);
                similarityHOG = Imgproc.compareHist(candidateColonyHOGModelMat, colonyModel16_16.getHOGModelMat(), Imgproc.HISTCMP_INTERSECT);
            } else if (finalSize == 24) {
                similarityColor = Imgproc.compareHist(candidateColonyColorModelMat, colonyModel24_24.getColorModelMat(), Imgproc.HISTCMP_CORREL);
                similarityHOG = Imgproc.compareHist(candidateColonyHOGModelMat, colonyModel24_24.getHOGModelMat(), Imgproc.HISTCMP_INTERSECT);
            } else if (finalSize == 32) {
                similarityColor = Imgproc.compareHist(candidateColonyColorModelMat, colonyModel32_32.getColorModelMat(), Imgproc.HISTCMP_CORREL);
                similarityHOG = Imgproc.compareHist(candidateColonyHOGModelMat, colonyModel32_32.getHOGModelMat(), Imgproc.HISTCMP_INTERSECT);
            } else {
                similarityColor = Imgproc.compareHist(candidateColonyColorModelMat, colonyModel48_48.getColorModelMat(), Imgproc.HISTCMP_CORREL);
                similarityHOG = Imgproc.compareHist(candidateColonyHOGModelMat, colonyModel48_48.getHOGModelMat(), Imgproc.HISTCMP_INTERSECT);
            }


            // A negative correlation means the colour histogram runs against the model, and the
            // candidate is skipped.
            if (similarityColor < 0) {
                continue;
            }

            // Both thresholds must be passed. The colony is then reported with the same doubled
            // centre and radius as shape-accepted ones.
            if (similarityColor > COLOR_SIMI_THRE && similarityHOG > HOG_SIMI_THRE) {

                double centerX = (xMin + xMax) / 2.0;
                double centerY = (yMin + yMax) / 2.0;

                double r = 0;
                if ((yMax - yMin) >= (xMax - xMin)) {
                    r = (yMax - yMin) / 2;
                } else {
                    r = (xMax - xMin) / 2;
                }

                colonyList.add(new DisplayColony(centerX * 2, centerY * 2, (int) (r * 2)));
            }

        }

        return colonyList;
    }

    /**
     * Rebuilds an 8-bit Mat from a [row][col][channel] array, taking the channel count from the
     * first pixel: one channel gives CV_8UC1 and three give CV_8UC3.
     */
    public Mat getMatFromDoubleArray(double[][][] image){
        Mat temp = null;
        if(image[0][0].length == 1){
            temp = new Mat(image.length, image[0].length, CvType.CV_8UC1);
        }else if(image[0][0].length == 3){
            temp = new Mat(image.length, image[0].length, CvType.CV_8UC3);
        }

        for(int y=0; y<image.length; y++){
            for(int x=0; x<image[0].length; x++){
                temp.put(y, x, image[y][x]);
            }
        }
        return temp;
    }

    /**
     * Plain Euclidean distance between two points; for example, (3, 4) is 5 from (0, 0).
     */
    public double distance(int x1, int y1, int x2, int y2){
        return Math.sqrt((Math.pow((x1-x2), 2) + Math.pow((y1-y2), 2)));
    }

    /**
     * Builds the 24-value colour model over every pixel of the Mat, unlike the accepted-colony
     * code, which skips positions outside the image. It reads three channels per pixel.
     */
    public float[] getColorModel(Mat colonyRoi){
        int[] histB = new int[HIST_BIN_NUM];
        int[] histG = new int[HIST_BIN_NUM];
        int[] histR = new int[HIST_BIN_NUM];

        for (int y = 0; y < colonyRoi.rows(); y++) {
            for (int x = 0; x < colonyRoi.cols(); x++) {
                double[] bgr = colonyRoi.get(y, x);
                int bBin = getColorBin((int)bgr[0], HIST_BIN_NUM);
                int gBin = getColorBin((int)bgr[1], HIST_BIN_NUM);
                int rBin = getColorBin((int)bgr[2], HIST_BIN_NUM);

                histB[bBin]++;
                histG[gBin]++;
                histR[rBin]++;
            }
        }

        float[] normalizedHistB = normalizeHistogram(histB);
        float[] normalizedHistG = normalizeHistogram(histG);
        float[] normalizedHistR = normalizeHistogram(histR);
        return concatColorModel(normalizedHistB, normalizedHistG, normalizedHistR);
    }

    /**
     * Computes one HOG vector per colour channel, with a single cell covering the whole patch and
     * 1×1 blocks, so each vector has HOG_ORIENTATIONS values. It keeps whichever vector max2Norm
     * picks.
     */
    public float[] getHOG(Mat colonyRoi){
        List<Mat> colonyRoiBGR = new ArrayList<>();
        Core.split(colonyRoi, colonyRoiBGR);

        int colonyRoiHeight = colonyRoi.height();
        int colonyRoiWidth = colonyRoi.width();

        float[] HOG1 = computeHOG(colonyRoiBGR.get(0), HOG_ORIENTATIONS, new Size(colonyRoiWidth, colonyRoiHeight), new Size(1, 1));
        float[] HOG2 = computeHOG(colonyRoiBGR.get(1), HOG_ORIENTATIONS, new Size(colonyRoiWidth, colonyRoiHeight), new Size(1, 1));
        float[] HOG3 = computeHOG(colonyRoiBGR.get(2), HOG_ORIENTATIONS, new Size(colonyRoiWidth, colonyRoiHeight), new Size(1, 1));

        return max2Norm(HOG1, HOG2, HOG3);
    }


    /**
     * Histogram of oriented gradients for a single-channel Mat. It takes central-difference
     * gradients, bins orientations over 0 to 180 degrees, reads cell values from a box filter, and
     * divides each block by its summed value. The result is flattened in the order block row,
     * block column, cell row, cell column, orientation.
     */
    public float[] computeHOG(Mat image, int orientations, Size pixelsPerCell, Size cellsPerBlock){
        Mat gx = Mat.zeros(image.rows(), image.cols(), CvType.CV_16SC1);
        Mat gy = Mat.zeros(image.rows(), image.cols(), CvType.CV_16SC1);
        // Each gradient uses the pixels on either side, so the first and last columns keep gx 0
        // and the first and last rows keep gy 0. For example, neighbours of 120 and 80 across a
        // pixel give gx = 40.
        for(int y=0; y < image.rows(); y++){
            boolean setGY = true;
            if(y == 0 || y == (image.rows() - 1)){
                setGY = false;
            }
            for(int x=0; x < image.cols(); x++){
                if(x != 0 && x != (image.cols()-1)){
                    gx.put(y, x, new double[]{image.get(y, x+1)[0] - image.get(y, x-1)[0]});
                }
                if(setGY){
                    gy.put(y, x, new double[]{image.get(y+1, x)[0] - image.get(y-1, x)[0]});
                }
            }
        }

        Mat magnitude = new Mat(image.rows(), image.cols(), CvType.CV_32FC1);
        Mat orientation = new Mat(image.rows(), image.cols(), CvType.CV_32FC1);

        for(int y=0; y<image.rows(); y++){
            for(int x=0; x<image.rows(); x++){
                float magnitudeValue = (float)Math.sqrt(Math.pow(gx.get(y, x)[0], 2) + Math.pow(gy.get(y, x)[0], 2));
                // Orientation is folded into [0, 180). For example, gy 5 and gx 0 give 90. A
                // gradient with gy 0 and gx −3 gives 180, which % 180 turns into 0. Negative
                // angles get 180 added.
                float orientationValue = (float)((Math.atan2(gy.get(y, x)[0], gx.get(y, x)[0])*(180/Math.PI)) % 180);
                if(orientationValue < 0){
                    orientationValue += 180;
                }
                magnitude.put(y, x, new double[]{magnitudeValue});
                orientation.put(y, x, new double[]{orientationValue});
            }
        }

        int sy = image.rows();
        int sx = image.cols();
        int cx = (int)pixelsPerCell.width;
        int cy = (int)pixelsPerCell.height;
        int bx = (int)cellsPerBlock.width;
        int by = (int)cellsPerBlock.height;
        int nCellSx = sx/cx;
        int nCellSy = sy/cy;

        float[][][] orientationHistogram = new float[nCellSy][nCellSx][orientations];

        for(int i=0; i < orientations; i++){
            Mat tempOri = new Mat(orientation.rows(), orientation.cols(), CvType.CV_32FC1);

            // With 8 bins, bin i covers angles from 22.5·i up to but not including 22.5·(i+1).
            // tempOri keeps an angle only inside that range and holds −1 elsewhere; for example,
            // 90 degrees lands in bin 4.
            double conditionValue = (180.0 / orientations)*(i+1);
            for(int y=0; y < orientation.rows(); y++){
                for(int x=0; x < orientation.cols(); x++){
                    if(orientation.get(y, x)[0] < conditionValue){
                        tempOri.put(y, x, orientation.get(y, x));
                    }else{
                        tempOri.put(y, x, new double[]{-1});
                    }
                }
            }

            conditionValue = (180.0 / orientations)*i;
            for(int y=0; y < orientation.rows(); y++){
                for(int x=0; x < orientation.cols(); x++){
                    if(orientation.get(y, x)[0] < conditionValue){
                        tempOri.put(y, x, new double[]{-1});
                    }
                }
            }

            // Magnitudes outside the bin are zeroed, so the box filter averages only this
            // orientation's contribution.
            Mat tempMag = Mat.zeros(orientation.rows(), orientation.cols(), CvType.CV_32FC1);
            for(int y=0; y < orientation.rows(); y++){
                for(int x=0; x < orientation.cols(); x++){
                    if(tempOri.get(y, x)[0] > -1){
                        tempMag.put(y, x, new double[]{magnitude.get(y, x)[0]});
                    }
                }
            }

            Mat tempFilt = new Mat();

            // A box filter of cell size, read at the cell centre, gives the mean over the cell.
            // For an even-sized patch used as one cell (4 to 48 here), the window centred at
            // (size/2, size/2) spans exactly rows and columns 0 to size − 1.
            Imgproc.blur(tempMag, tempFilt, new Size(cy, cx), new Point(-1, -1), Core.BORDER_REFLECT);

            for(int j=0; j<orientationHistogram.length; j++){
                for(int k=0; k<orientationHistogram[j].length; k++){
                    // Every cell receives the value read at (cy/2, cx/2); with the single cell
                    // getHOG requests, that is the patch's own mean.
                    orientationHistogram[j][k][i] = (float)tempFilt.get(cy/2, cx/2)[0];
                }
            }
        }

        // With one cell and 1×1 blocks there is exactly one block.
        int nBlockSx = nCellSx - bx + 1;
        int nBlockSy = nCellSy - by + 1;

        Float[][][][][] normalisedBlocks = new Float[nBlockSy][nBlockSx][by][bx][orientations];

        // Each value is divided by √(sum² + eps), where sum is the plain total of the block, so
        // the result is close to value / sum. For example, bins 2, 2, 0… become 0.5, 0.5, 0…. eps
        // keeps an all-zero block at 0 instead of dividing by zero.
        float eps = 0.00001f;

        for(int x=0; x<nBlockSx; x++){
            for(int y=0; y<nBlockSy; y++){
                float[][][] tempBlock = Arrays.copyOfRange(orientationHistogram, y, y+by);
                float[][][] block = Arrays.copyOfRange(tempBlock, x, x+bx);
                float blockSum = 0;
                for(float[][] i : block){
                    for(float[] j : i){
                        for(float k : j){
                            blockSum += k;
                        }
                    }
                }

                for(int i=0; i<block.length; i++){
                    for(int j=0; j<block[i].length; j++){
                        for(int k=0; k<block[i][j].length; k++){
                            normalisedBlocks[y][x][i][j][k] = (float)(block[i][j][k]/Math.sqrt((blockSum*blockSum)+eps));
                        }
                    }
                }
            }
        }

        // Flattens the boxed Float blocks into a primitive float array, keeping the nested order.
        List<Float> ravelList = new ArrayList<>();
        for(Float[][][][] i : normalisedBlocks){
            for(Float[][][] j : i){
                for(Float[][] k : j){
                    for(Float[] l : k){
                        ravelList.addAll(Arrays.asList(l));
                    }
                }
            }
        }

        float[] result = new float[ravelList.size()];
        for(int i=0; i < result.length; i++){
            result[i] = ravelList.get(i);
        }

        return result;
    }

    /**
     * Returns the input array with the largest sum of squares, the same object rather than a copy.
     * Ties go to the earlier argument, so blue wins over green, which wins over red. All three
     * arrays are read up to v1's length.
     */
    public float[] max2Norm(float[] v1, float[] v2, float[] v3){
        float v1Sum = 0;
        float v2Sum = 0;
        float v3Sum = 0;

        for(int i=0; i < v1.length; i++){
            v1Sum += v1[i]*v1[i];
            v2Sum += v2[i]*v2[i];
            v3Sum += v3[i]*v3[i];
        }

        float vMax = Math.max(Math.max(v1Sum, v2Sum), v3Sum);

        if(vMax == v1Sum){
            return v1;
        }else if(vMax == v2Sum){
            return v2;
        }else{
            return v3;
        }
    }

    /**
     * Joins three arrays into a new one in argument order. With three 8-bin histograms the result
     * has 24 values: B at 0–7, G at 8–15 and R at 16–23.
     */
    public float[] concatColorModel(float[] a, float[] b, float[] c){
        int aLen = a.length;
        int bLen = b.length;
        int cLen = c.length;
        float[] d = new float[aLen+bLen+cLen];
        System.arraycopy(a, 0, d, 0, aLen);
        System.arraycopy(b, 0, d, aLen, bLen);
        System.arraycopy(c, 0, d, aLen+bLen, cLen);
        return d;
    }

    /**
     * Integer bin index with equal-width bins. For binNum 8 the width is 32, so values 0–31 map to
     * bin 0 and 255 maps to bin 7.
     */
    public int getColorBin(int color, int binNum){
        int binSize = 256 / binNum;
        return color / binSize;
    }

    /**
     * Scales counts so the largest becomes 1; for example, {2, 4, 0} becomes {0.5, 1, 0}. max
     * starts at the smallest positive float, so an all-zero histogram stays all zero.
     */
    public float[] normalizeHistogram(int[] hist){
        float max = Float.MIN_VALUE;
        for(int i=0; i < hist.length; i++){
            if(hist[i] > max){
                max = hist[i];
            }
        }

        float[] temp = new float[hist.length];
        for(int i=0; i < hist.length; i++){
            temp[i] = hist[i]/max;
        }
        return temp;
    }

    /**
     * Converts convex-hull indices into the contour points they refer to, as a CV_32SC2 column
     * with one point per index.
     */
    public MatOfPoint matOfInt2MatOfPoint(MatOfPoint cnt, MatOfInt mat) {
        MatOfPoint mopOut = new MatOfPoint();
        mopOut.create((int) mat.size().height, 1, CvType.CV_32SC2);

        for (int i = 0; i < mat.size().height; i++){
            int index = (int)mat.get(i, 0)[0];
            double[] point = new double[] { cnt.get(index, 0)[0], cnt.get(index, 0)[1] };
            mopOut.put(i, 0, point);
        }
        return mopOut;
    }


    /**
     * Decides whether a window holds foreground from the spread of its grey levels. For example, a
     * minimum of 100 and a maximum of 145 differ by 45, which is at least INTENSITY_THRE, so
     * foreground is reported and no background model is given. Otherwise the mean B, G and R over
     * the window become the background model.
     */
    public DataWrapper foregroundExist(Mat roi, Mat roiGray) {
        int intensityMin = Integer.MAX_VALUE;
        int intensityMax = Integer.MIN_VALUE;

        int sum_b = 0, sum_g = 0, sum_r = 0;

        double totalPixelNum = roi.rows() * roi.cols();

        for (int y = 0; y < roiGray.rows(); y++) {
            for (int x = 0; x < roiGray.cols(); x++) {
                int intensity = (int) roiGray.get(y, x)[0];
                double[] bgr = roi.get(y, x);
                if (intensity > intensityMax) {
                    intensityMax = intensity;
                }
                if (intensity < intensityMin) {
                    intensityMin = intensity;
                }

                // The sums are ints, so each double is truncated as compound assignment adds it. A
                // 32×32 window at 255 per pixel totals 261,120, well inside int range.
                sum_b += bgr[0];
                sum_g += bgr[1];
                sum_r += bgr[2];
            }
        }

        int intensityDiff = intensityMax - intensityMin;

        double backgroundMean[] = new double[3];
        backgroundMean[0] = sum_b / totalPixelNum;
        backgroundMean[1] = sum_g / totalPixelNum;
        backgroundMean[2] = sum_r / totalPixelNum;

        DataWrapper result = new DataWrapper();
        result.setIntensityDiff(intensityDiff);

        if (intensityDiff >= INTENSITY_THRE) {  // crowd or colony
            result.setForegroundExist(true);
            result.setBackgroundModel(null);
        } else {
            result.setForegroundExist(false);
            result.setBackgroundModel(backgroundMean);
        }

        return result;
    }

    /**
     * Estimates a window's background colour. Pixels become rows of B, G, R and are projected onto
     * one principal component. The most frequent projected values are averaged until at least
     * SAMPLE_THRE pixels are covered, half of a 32×32 window. That mean is mapped back to colour,
     * and the spread of all projected values is returned for the distance threshold.
     */
    public DataWrapper PCA(Mat roi) {
        double[][] data = new double[roi.rows() * roi.cols()][3];

        int count = 0;
        for (int y = 0; y < roi.rows(); y++) {
            for (int x = 0; x < roi.cols(); x++) {
                data[count] = roi.get(y, x);
                count++;
            }
        }

        Matrix dataMatrix = new Matrix(data);

        PCA pca = new PCA(dataMatrix, 1);
        Matrix transformedDataMatrix = pca.getPCATransformedDataAsMatrix();

        double[] transformedData = new double[transformedDataMatrix.getRowDimension()];
        for (int r = 0; r < transformedDataMatrix.getRowDimension(); r++) {
            transformedData[r] = transformedDataMatrix.get(r, 0);
        }

        double stddev = StdStats.stddev(transformedData);

        // Counts exact projected values, so pixels of identical colour share one key.
        Map<Double, Integer> hist = new HashMap<>();
        for (int i = 0; i < transformedData.length; i++) {
            if (hist.containsKey(transformedData[i])) {
                hist.put(transformedData[i], hist.get(transformedData[i]) + 1);
            } else {
                hist.put(transformedData[i], 1);
            }
        }

        int sampleSum = 0;
        int sampleCount = 0;
        hist = sortByValue(hist);
        for (double key : hist.keySet()) {
            // sampleSum is an int, so each key × count product is truncated as it is added. The
            // loop stops at the first key that brings the count to SAMPLE_THRE or more, so the
            // last key can overshoot it.
            sampleSum += key * hist.get(key);
            sampleCount += hist.get(key);
            if (sampleCount >= SAMPLE_THRE) {
                break;
            }
        }

        // The averaged value is a position along the principal axis, not a colour, which is why
        // the inverse transform follows.
        double sampleMean = (double) sampleSum / sampleCount;
        double[] backgroundMean = pcaInverseTransform(sampleMean, pca);

        DataWrapper result = new DataWrapper();
        result.setBackgroundModel(backgroundMean);
        result.setPcaStddev(stddev);

        return result;
    }

    /**
     * Returns a LinkedHashMap whose iteration order is by descending value. Collections.sort is
     * stable, so equal values keep the input map's iteration order. Values must be mutually
     * Comparable.
     */
    static Map sortByValue(Map map) {
        List list = new LinkedList(map.entrySet());
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) (o2)).getValue())
                        .compareTo(((Map.Entry) (o1)).getValue());
            }
        });

        Map result = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Maps a one-dimensional projection back to B, G, R as val × v + means, where v is taken for
     * the largest eigenvalue. getColumnPackedCopy stores a Jama matrix column by column, so column
     * maxIndex occupies entries maxIndex·D to maxIndex·D + D − 1; with D = 3 and maxIndex 0 that
     * is entries 0 to 2.
     */
    public double[] pcaInverseTransform(double val, PCA pca) {
        Matrix eigenVector = pca.getEigenvectorsAsMatrix();
        double[] eigenVal = pca.getEigenvalues();
        double[] means = pca.getMeans();
        double[] columnPacked = eigenVector.getColumnPackedCopy();

        final int DIMENSION = eigenVal.length;

        double maxVal = Double.MIN_VALUE;
        int maxIndex = -1;
        for (int i = 0; i < eigenVal.length; i++) {
            if (eigenVal[i] > maxVal) {
                maxVal = eigenVal[i];
                maxIndex = i;
            }
        }

        double[] inverseMatrix = new double[DIMENSION];
        double[] result = new double[DIMENSION];

        for (int i = 0; i < DIMENSION; i++) {
            inverseMatrix[i] = columnPacked[maxIndex * DIMENSION + i];
        }

        for (int i = 0; i < DIMENSION; i++) {
            result[i] = val * inverseMatrix[i] + means[i];
        }

        return result;
    }

    /**
     * Separates background from foreground in one window. Every pixel within disThre of
     * backgroundMean seeds regionGrowing. The grown regions are painted black in roi, which writes
     * through to the Mat it is a view of, and their colours are averaged, weighted by size, into
     * the window's new background model. Leftover non-black blobs of at most AREA_THRE pixels are
     * also painted black and folded into the average. The remaining blobs are returned as
     * conComponents.
     */
    public DataWrapper localAdaptiveRegionGrowing(Mat roi, double[] backgroundMean, double disThre, int gridYLoc, int gridXLoc, int kernel) {

        List<Pixel> seedList = new ArrayList<>();
        // Channels go to Pixel in the same order getPixel uses for Mat values, index 2 first, so
        // the distance compares matching channels.
        Pixel pBackgroundMean = new Pixel(backgroundMean[2], backgroundMean[1], backgroundMean[0]);

        for (int y = 0; y < roi.rows(); y++) {
            for (int x = 0; x < roi.cols(); x++) {
                double[] bgr = roi.get(y, x);
                Pixel pixel = getPixel(x, y, bgr);

                double dis = ImageProcess.RGBDistance(pBackgroundMean, pixel);

                if (dis < disThre) {
                    seedList.add(pixel);
                }
            }
        }

        DataWrapper wrapper = regionGrowing(roi, disThre, seedList, gridYLoc, gridXLoc);
        List<double[]> movingMeans = wrapper.getMovingMeans();
        List<List<Pixel>> components = wrapper.getComponents();

        int backgroundSumB = 0;
        int backgroundSumG = 0;
        int backgroundSumR = 0;

        double backgroundTotal = 0;

        for (int i = 0; i < movingMeans.size(); i++) {
            List<Pixel> component = components.get(i);
            double[] movingMean = movingMeans.get(i);

            // Each region adds its final running mean times its size, which equals the sum of its
            // pixel colours, because pixelCount and the component list grow together. The sums are
            // ints, so each product is truncated as it is added.
            backgroundSumB += (movingMean[0] * component.size());
            backgroundSumG += (movingMean[1] * component.size());
            backgroundSumR += (movingMean[2] * component.size());

            backgroundTotal += component.size();

            for (Pixel pixel : component) {
                int y = pixel.getY();
                int x = pixel.getX();

                roi.put(y, x, COLOR_BLACK);
            }
        }

        List<Component> conComponents = connectedComponent(roi);

        // Iterates over a copy so that components can be removed from conComponents inside the
        // loop.
        List<Component> conComponentsCopy = new ArrayList<>(conComponents);
        for (int i = 0; i < conComponentsCopy.size(); i++) {
            Component component = conComponentsCopy.get(i);
            List<Pixel> pixels = component.getPixels();
            // Blobs of AREA_THRE pixels or fewer are treated as noise: they are counted into the
            // background average and blacked out.
            if (pixels.size() <= AREA_THRE) {
                for (Pixel pixel : pixels) {
                    backgroundSumB += pixel.getB();
                    backgroundSumG += pixel.getG();
                    backgroundSumR += pixel.getR();

                    backgroundTotal += 1;

                    roi.put(pixel.getY(), pixel.getX(), COLOR_BLACK);
                }
                conComponents.remove(component);

            }
        }


        double[] backgroundModel = null;

        // A window with no background pixels yields black, which get8NeighborBackgroundModel then
        // leaves out when averaging.
        if (backgroundTotal != 0) {
            backgroundModel = new double[]{backgroundSumB / backgroundTotal, backgroundSumG / backgroundTotal, backgroundSumR / backgroundTotal};
        } else {
            backgroundModel = new double[]{0, 0, 0};
        }

        DataWrapper result = new DataWrapper();
        result.setBackgroundModel(backgroundModel);
        result.setConComponents(conComponents);

        return result;
    }

    /**
     * Linear map from the PCA spread to a colour distance threshold. A spread of 0 still gives
     * 21.604, and each unit of spread adds 0.1302.
     */
    public double getDistThre(double stddev) {
        return 0.1302 * stddev + 21.604;
    }

    /**
     * Carries results between steps, and each producer fills only its own fields. foregroundExist
     * sets the flag, intensityDiff and, for background windows, the model. PCA sets the model and
     * pcaStddev. regionGrowing sets components and movingMeans, and localAdaptiveRegionGrowing
     * sets the model and conComponents. Fields left unset keep Java defaults.
     */
    class DataWrapper {
        private boolean foregroundExist;
        private double[] backgroundModel;
        private int intensityDiff;
        private double pcaStddev;
        /**
         * movingMeans.get(i) is the final B, G, R mean of components.get(i); both lists are
         * appended together and stay the same length.
         */
        private List<double[]> movingMeans;
        private List<List<Pixel>> components;
        private List<Component> conComponents;

        public List<Component> getConComponents() {
            return conComponents;
        }

        public void setConComponents(List<Component> conComponents) {
            this.conComponents = conComponents;
        }

        public List<List<Pixel>> getComponents() {
            return components;
        }

        public void setComponents(List<List<Pixel>> components) {
            this.components = components;
        }

        public List<double[]> getMovingMeans() {
            return movingMeans;
        }

        public void setMovingMeans(List<double[]> movingMeans) {
            this.movingMeans = movingMeans;
        }

        public double getPcaStddev() {
            return pcaStddev;
        }

        public void setPcaStddev(double pcaStddev) {
            this.pcaStddev = pcaStddev;
        }

        public int getIntensityDiff() {
            return intensityDiff;
        }

        public void setIntensityDiff(int intensityDiff) {
            this.intensityDiff = intensityDiff;
        }

        public void setBackgroundModel(double[] backgroundModel) {
            this.backgroundModel = backgroundModel;
        }

        public void setForegroundExist(boolean foregroundExist) {
            this.foregroundExist = foregroundExist;
        }

        public double[] getBackgroundModel() {
            return backgroundModel;
        }

        public boolean isForegroundExist() {
            return foregroundExist;
        }
    }

    /**
     * Grows 4-connected regions from seeds in queue order, and consumes the seed list. A seed
     * already claimed by an earlier region, or lying outside the image circle, starts nothing. Any
     * other seed starts a region that takes in each neighbour whose colour is within disThre of
     * the region's current mean, updating the mean after every accepted pixel.
     */
    public DataWrapper regionGrowing(Mat roi, double disThre, List<Pixel> seedList, int gridYLoc, int gridXLoc) {

        DataWrapper result = new DataWrapper();

        boolean[][] label = new boolean[roi.rows()][roi.cols()];
        List<double[]> movingMeans = new ArrayList<>();
        List<List<Pixel>> components = new ArrayList<>();

        // These offsets turn window coordinates into image coordinates for inBound; in grid cell
        // (7, 7), local (0, 0) is image (224, 224). WINDOW_STRIDE equals WINDOW_SIZE, so the
        // offset lands on the window's corner.
        final int yPadding = gridYLoc * WINDOW_STRIDE;
        final int xPadding = gridXLoc * WINDOW_STRIDE;

        while (seedList.isEmpty() == false) {

            Pixel nowPixel = seedList.remove(0);

            int y = nowPixel.getY();
            int x = nowPixel.getX();

            if (inBound(x + xPadding, y + yPadding)) {
                // label keeps any pixel from joining two regions, across all seeds of this call.
                if (label[y][x] == false) {  // 4 neighbors

                    label[y][x] = true;

                    int pixelCount = 1;
                    double sumB = nowPixel.getB();
                    double sumG = nowPixel.getG();
                    double sumR = nowPixel.getR();
                    double[] movingMean = new double[]{nowPixel.getB(), nowPixel.getG(), nowPixel.getR()};
                    Pixel neighborPixel;  //x-1, y-1, x+1, y+1

                    List<Pixel> region = new ArrayList<>();
                    List<Pixel> component = new ArrayList<>();

                    component.add(nowPixel);

                    // The seed's four neighbours are tested first, in left, up, right, down order,
                    // and accepted ones enter the queue. The mean moves after each acceptance, so
                    // a later neighbour is judged against a mean that already includes the earlier
                    // ones.
                    if (x - 1 >= 0 && inBound(x - 1 + xPadding, y + yPadding) && label[y][x - 1] == false) {
                        double[] bgr = roi.get(y, x - 1);
                        neighborPixel = getPixel(x - 1, y, bgr);

                        if (EuDistance(movingMean, neighborPixel) <= disThre) {
                            region.add(neighborPixel);
                            component.add(neighborPixel);
                            label[y][x - 1] = true;

                            pixelCount++;
                            sumB += bgr[0];
                            sumG += bgr[1];
                            sumR += bgr[2];
                            movingMean[0] = sumB / pixelCount;
                            movingMean[1] = sumG / pixelCount;
                            movingMean[2] = sumR / pixelCount;
                        }
                    }
                    if (y - 1 >= 0 && inBound(x + xPadding, y - 1 + yPadding) && label[y - 1][x] == false) {
                        double[] bgr = roi.get(y - 1, x);
                        neighborPixel = getPixel(x, y - 1, bgr);

                        if (EuDistance(movingMean, neighborPixel) <= disThre) {
                            region.add(neighborPixel);
                            component.add(neighborPixel);
                            label[y - 1][x] = true;

                            pixelCount++;
                            sumB += bgr[0];
                            sumG += bgr[1];
                            sumR += bgr[2];
                            movingMean[0] = sumB / pixelCount;
                            movingMean[1] = sumG / pixelCount;
                            movingMean[2] = sumR / pixelCount;
                        }
                    }
                    if (x + 1 < roi.cols() && inBound(x + 1 + xPadding, y + yPadding) && label[y][x + 1] == false) {
                        double[] bgr = roi.get(y, x + 1);
                        neighborPixel = getPixel(x + 1, y, bgr);

                        if (EuDistance(movingMean, neighborPixel) <= disThre) {
                            region.add(neighborPixel);
                            component.add(neighborPixel);
                            label[y][x + 1] = true;

                            pixelCount++;
                            sumB += bgr[0];
                            sumG += bgr[1];
                            sumR += bgr[2];
                            movingMean[0] = sumB / pixelCount;
                            movingMean[1] = sumG / pixelCount;
                            movingMean[2] = sumR / pixelCount;
                        }
                    }
                    if (y + 1 < roi.rows() && inBound(x + xPadding, y + 1 + yPadding) && label[y + 1][x] == false) {
                        double[] bgr = roi.get(y + 1, x);
                        neighborPixel = getPixel(x, y + 1, bgr);

                        if (EuDistance(movingMean, neighborPixel) <= disThre) {
                            region.add(neighborPixel);
                            component.add(neighborPixel);
                            label[y + 1][x] = true;

                            pixelCount++;
                            sumB += bgr[0];
                            sumG += bgr[1];
                            sumR += bgr[2];
                            movingMean[0] = sumB / pixelCount;
                            movingMean[1] = sumG / pixelCount;
                            movingMean[2] = sumR / pixelCount;
                        }
                    }

                    // Breadth-first expansion: each queued pixel tests its four unlabeled
                    // neighbours against the current mean. Pixels that fail stay unlabeled and can
                    // still join a later region from another seed.
                    while (region.size() != 0) {

                        Pixel pixel = region.remove(0);
                        int neighborX = pixel.getX();
                        int neighborY = pixel.getY();

                        if (neighborX - 1 >= 0 && inBound(neighborX - 1 + xPadding, neighborY + yPadding) && label[neighborY][neighborX - 1] == false) {
                            double[] bgr = roi.get(neighborY, neighborX - 1);
                            neighborPixel = getPixel(neighborX - 1, neighborY, bgr);

                            if (EuDistance(movingMean, neighborPixel) <= disThre) {
                                region.add(neighborPixel);
                                component.add(neighborPixel);
                                label[neighborY][neighborX - 1] = true;

                                pixelCount++;
                                sumB += bgr[0];
                                sumG += bgr[1];
                                sumR += bgr[2];
                                movingMean[0] = sumB / pixelCount;
                                movingMean[1] = sumG / pixelCount;
                                movingMean[2] = sumR / pixelCount;
                            }
                        }
                        if (neighborY - 1 >= 0 && inBound(neighborX + xPadding, neighborY - 1 + yPadding) && label[neighborY - 1][neighborX] == false) {
                            double[] bgr = roi.get(neighborY - 1, neighborX);
                            neighborPixel = getPixel(neighborX, neighborY - 1, bgr);

                            if (EuDistance(movingMean, neighborPixel) <= disThre) {
                                region.add(neighborPixel);
                                component.add(neighborPixel);
                                label[neighborY - 1][neighborX] = true;

                                pixelCount++;
                                sumB += bgr[0];
                                sumG += bgr[1];
                                sumR += bgr[2];
                                movingMean[0] = sumB / pixelCount;
                                movingMean[1] = sumG / pixelCount;
                                movingMean[2] = sumR / pixelCount;
                            }
                        }
                        if (neighborX + 1 < roi.cols() && inBound(neighborX + 1 + xPadding, neighborY + yPadding) && label[neighborY][neighborX + 1] == false) {
                            double[] bgr = roi.get(neighborY, neighborX + 1);
                            neighborPixel = getPixel(neighborX + 1, neighborY, bgr);

                            if (EuDistance(movingMean, neighborPixel) <= disThre) {
                                region.add(neighborPixel);
                                component.add(neighborPixel);
                                label[neighborY][neighborX + 1] = true;

                                pixelCount++;
                                sumB += bgr[0];
                                sumG += bgr[1];
                                sumR += bgr[2];
                                movingMean[0] = sumB / pixelCount;
                                movingMean[1] = sumG / pixelCount;
                                movingMean[2] = sumR / pixelCount;
                            }
                        }
                        if (neighborY + 1 < roi.rows() && inBound(neighborX + xPadding, neighborY + 1 + yPadding) && label[neighborY + 1][neighborX] == false) {
                            double[] bgr = roi.get(neighborY + 1, neighborX);
                            neighborPixel = getPixel(neighborX, neighborY + 1, bgr);

                            if (EuDistance(movingMean, neighborPixel) <= disThre) {
                                region.add(neighborPixel);
                                component.add(neighborPixel);
                                label[neighborY + 1][neighborX] = true;

                                pixelCount++;
                                sumB += bgr[0];
                                sumG += bgr[1];
                                sumR += bgr[2];
                                movingMean[0] = sumB / pixelCount;
                                movingMean[1] = sumG / pixelCount;
                                movingMean[2] = sumR / pixelCount;
                            }
                        }
                    }
                    // Stores the region together with its final mean; each region creates its own
                    // movingMean array, so later regions do not alter stored means.
                    components.add(component);
                    movingMeans.add(movingMean);
                }
            }
        }

        result.setComponents(components);
        result.setMovingMeans(movingMeans);

        return result;
    }

    /**
     * Finds 4-connected blobs of non-black pixels over the whole Mat, with their pixels and
     * bounding boxes. Pure black, with all three channels exactly 0, is the background marker, so
     * a pixel that was black in the image is also treated as background.
     */
    public List<Component> connectedComponent(Mat roi) {
        boolean[][] label = new boolean[roi.rows()][roi.cols()];
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;


        List<Component> components = new ArrayList<>();
        for (int y = 0; y < roi.rows(); y++) {
            for (int x = 0; x < roi.cols(); x++) {

                if (label[y][x] == false && isSameColor(roi.get(y, x), COLOR_BLACK) == false) {

                    // A pixel is labelled when it is queued, not when it is expanded, so no pixel
                    // is added to a component twice.
                    label[y][x] = true;

                    Pixel neighborPixel;  //x-1, y-1, x+1, y+1

                    List<Pixel> region = new ArrayList<>();
                    Component component = new Component();
                    component.addPixel(getPixel(x, y, roi.get(y, x)));

                    // The box is reset for each blob and grows only as pixels are accepted.
                    minX = x;
                    maxX = x;
                    minY = y;
                    maxY = y;

                    if (x - 1 >= 0 && label[y][x - 1] == false && isSameColor(roi.get(y, x - 1), COLOR_BLACK) == false) {
                        double[] bgr = roi.get(y, x - 1);
                        neighborPixel = getPixel(x - 1, y, bgr);
                        region.add(neighborPixel);
                        component.addPixel(neighborPixel);
                        label[y][x - 1] = true;

                        if (x - 1 < minX) {
                            minX = x - 1;
                        }
                    }

                    if (y - 1 >= 0 && label[y - 1][x] == false && isSameColor(roi.get(y - 1, x), COLOR_BLACK) == false) {
                        double[] bgr = roi.get(y - 1, x);
                        neighborPixel = getPixel(x, y - 1, bgr);
                        region.add(neighborPixel);
                        component.addPixel(neighborPixel);
                        label[y - 1][x] = true;

                        if (y - 1 < minY) {
                            minY = y - 1;
                        }
                    }

                    if (x + 1 < roi.cols() && label[y][x + 1] == false && isSameColor(roi.get(y, x + 1), COLOR_BLACK) == false) {
                        double[] bgr = roi.get(y, x + 1);
                        neighborPixel = getPixel(x + 1, y, bgr);
                        region.add(neighborPixel);
                        component.addPixel(neighborPixel);
                        label[y][x + 1] = true;

                        if (x + 1 > maxX) {
                            maxX = x + 1;
                        }

                    }

                    if (y + 1 < roi.rows() && label[y + 1][x] == false && isSameColor(roi.get(y + 1, x), COLOR_BLACK) == false) {
                        double[] bgr = roi.get(y + 1, x);
                        neighborPixel = getPixel(x, y + 1, bgr);
                        region.add(neighborPixel);
                        component.addPixel(neighborPixel);
                        label[y + 1][x] = true;

                        if (y + 1 > maxY) {
                            maxY = y + 1;
                        }

                    }

                    while (region.isEmpty() == false) {
                        Pixel pixel = region.remove(0);
                        int neighborX = pixel.getX();
                        int neighborY = pixel.getY();

                        if (neighborX - 1 >= 0 && label[neighborY][neighborX - 1] == false && isSameColor(roi.get(neighborY, neighborX - 1), COLOR_BLACK) == false) {
                            double[] bgr = roi.get(neighborY, neighborX - 1);
                            neighborPixel = getPixel(neighborX - 1, neighborY, bgr);
                            region.add(neighborPixel);
                            component.addPixel(neighborPixel);
                            label[neighborY][neighborX - 1] = true;

                            if (neighborX - 1 < minX) {
                                minX = neighborX - 1;
                            }
                        }

                        if (neighborY - 1 >= 0 && label[neighborY - 1][neighborX] == false && isSameColor(roi.get(neighborY - 1, neighborX), COLOR_BLACK) == false) {
                            double[] bgr = roi.get(neighborY - 1, neighborX);
                            neighborPixel = getPixel(neighborX, neighborY - 1, bgr);
                            region.add(neighborPixel);
                            component.addPixel(neighborPixel);
                            label[neighborY - 1][neighborX] = true;

                            if (neighborY - 1 < minY) {
                                minY = neighborY - 1;
                            }
                        }

                        if (neighborX + 1 < roi.cols() && label[neighborY][neighborX + 1] == false && isSameColor(roi.get(neighborY, neighborX + 1), COLOR_BLACK) == false) {
                            double[] bgr = roi.get(neighborY, neighborX + 1);
                            neighborPixel = getPixel(neighborX + 1, neighborY, bgr);
                            region.add(neighborPixel);
                            component.addPixel(neighborPixel);
                            label[neighborY][neighborX + 1] = true;

                            if (neighborX + 1 > maxX) {
                                maxX = neighborX + 1;
                            }
                        }

                        if (neighborY + 1 < roi.rows() && label[neighborY + 1][neighborX] == false && isSameColor(roi.get(neighborY + 1, neighborX), COLOR_BLACK) == false) {
                            double[] bgr = roi.get(neighborY + 1, neighborX);
                            neighborPixel = getPixel(neighborX, neighborY + 1, bgr);
                            region.add(neighborPixel);
                            component.addPixel(neighborPixel);
                            label[neighborY + 1][neighborX] = true;

                            if (neighborY + 1 > maxY) {
                                maxY = neighborY + 1;
                            }
                        }
                    }

                    component.setxMax(maxX);
                    component.setxMin(minX);
                    component.setyMax(maxY);
                    component.setyMin(minY);
                    components.add(component);
                }
            }
        }

        return components;
    }

    /**
     * Euclidean colour distance, with movingMean in B, G, R order matched against the pixel's B, G
     * and R getters; for example, a difference of (3, 4, 0) gives 5.
     */
    public double EuDistance(double[] movingMean, Pixel p) {
        double d = Math.pow((movingMean[0] - p.getB()), 2) + Math.pow((movingMean[1] - p.getG()), 2) + Math.pow((movingMean[2] - p.getR()), 2);
        return Math.sqrt(d);
    }

    /**
     * Builds a Pixel from a Mat value in B, G, R order, passing index 2 first and truncating each
     * channel to int.
     */
    public Pixel getPixel(int x, int y, double[] bgr){
        return new Pixel(x, y, (int) bgr[2], (int) bgr[1], (int) bgr[0]);
    }

    /**
     * Averages the background models of the 3×3 block of grid cells centred on the given cell, the
     * cell itself included. The block is clipped at the grid edge, so a corner cell looks at only
     * 4 cells. Cells still black are left out, and if none remain the result is black.
     */
    public double[] get8NeighborBackgroundModel(int gridYLoc, int gridXLoc ){

        final int gridColNum = 512 / WINDOW_SIZE;
        final int gridRowNum = 512 / WINDOW_SIZE;

        double sumB = 0;
        double sumG = 0;
        double sumR = 0;
        int total = 0;

        for (int y = (gridYLoc - 1); y <= (gridYLoc + 1); y++) {
            for (int x = (gridXLoc - 1); x <= (gridXLoc + 1); x++) {
                if (y >= 0 && x >= 0 && y < gridRowNum && x < gridColNum) {
                    if (isSameColor(mBackgroundModel[y][x], COLOR_BLACK) == false) {
                        sumB += mBackgroundModel[y][x][0];
                        sumG += mBackgroundModel[y][x][1];
                        sumR += mBackgroundModel[y][x][2];
                        total++;
                    }
                }
            }
        }

        if (total != 0) {
            return new double[]{sumB / total, sumG / total, sumR / total};
        } else {
            return new double[]{0, 0, 0};
        }
    }

    /**
     * Moves one window along an outward square spiral; from the start, the legs go right 1, down
     * 1, left 2, up 2, right 3, down 3, and so on. mScanIncrementTimeCount counts moves, and after
     * 2, then 4, then 6 more moves the leg length grows by one, so each length serves two legs.
     */
    public void moveToNextGrid() {
        mScanIncrementTimeCount++;
        if (mScanIncrementTimeCount == mScanIncrementTime) {
            mScanGridStride++;
            mScanIncrementTime += 2;
            mScanIncrementTimeCount = 0;
        }

        // Exactly one direction flag is true at a time. Finishing a leg hands over to the next
        // direction clockwise and reloads the leg counter.
        if (mScanGoRight == true) {

            mXLoc += WINDOW_STRIDE;
            mScanGridStrideCount--;
            if (mScanGridStrideCount == 0) {
                mScanGoRight = false;
                mScanGoDown = true;
                mScanGridStrideCount = mScanGridStride;
            }

        } else if (mScanGoDown == true) {

            mYLoc += WINDOW_STRIDE;
            mScanGridStrideCount--;
            if (mScanGridStrideCount == 0) {
                mScanGoDown = false;
                mScanGoLeft = true;
                mScanGridStrideCount = mScanGridStride;
            }

        } else if (mScanGoLeft == true) {

            mXLoc -= WINDOW_STRIDE;
            mScanGridStrideCount--;
            if (mScanGridStrideCount == 0) {
                mScanGoLeft = false;
                mScanGoTop = true;
                mScanGridStrideCount = mScanGridStride;
            }

        } else if (mScanGoTop == true) {

            mYLoc -= WINDOW_STRIDE;
            mScanGridStrideCount--;
            if (mScanGridStrideCount == 0) {
                mScanGoTop = false;
                mScanGoRight = true;
                mScanGridStrideCount = mScanGridStride;
            }

        }
    }

    /**
     * Exact comparison of the first three channels; both arrays must have at least three entries.
     */
    public boolean isSameColor(double[] color1, double[] color2){
        if(color1[0] == color2[0] && color1[1] == color2[1] && color1[2] == color2[2]){
            return true;
        }
        return false;
    }

    /**
     * True when the point lies within the 256-pixel circle centred at (256, 256), edge included.
     * For example, (256, 0) is at distance 256 and passes, while the corner (0, 0), at about 362,
     * fails.
     */
    public boolean inBound(int x, int y) {
        int centerY = 256;
        int centerX = 256;

        int r = 512 / 2;

        double d = Math.sqrt(Math.pow(centerY - y, 2) + Math.pow(centerX - x, 2));
        if (d <= r) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The image after conversion to BGR. count works on a clone of it, so region growing does not
     * blacken it.
     */
    private Mat mRawImg;

    /**
     * Window side and step are equal, so the windows tile the image without gaps or overlap.
     */
    private final int WINDOW_SIZE = 32;
    private final int WINDOW_STRIDE = 32;
    /**
     * Incremented once per window, but only its value 1 is tested, which marks the first window of
     * the first pass.
     */
    private int mSearchGridCount = 0;
    /**
     * Top-left corner of the current window, in image pixels.
     */
    private int mYLoc, mXLoc;
    private boolean mScanGoRight, mScanGoDown, mScanGoLeft, mScanGoTop;
    private int mScanIncrementTime, mScanIncrementTimeCount;
    private int mScanGridStride, mScanGridStrideCount;

    /**
     * Background colour per window, indexed [grid row][grid column][B, G, R]; all zeros means not
     * yet known.
     */
    private double[][][] mBackgroundModel;

    /**
     * Marker colour for background pixels and for unknown background models.
     */
    private final double[] COLOR_BLACK = new double[]{0, 0, 0};

    //parameters
    private final int INTENSITY_THRE = 40;
    /**
     * Shape factor above which a component is accepted as a colony outright.
     */
    private final double SHAPE_FAC_THRE = 0.65;
    /**
     * Lowest shape factor at which a component can still be kept as a candidate.
     */
    private final double SHAPE_FAC_LOWER_THRE = 0.35;
    /**
     * Minimum ratio of contour area to hull area for a candidate to be compared with the models.
     */
    private final double SOLIDITY_THRE = 0.65;
    /**
     * Candidates whose area exceeds this multiple of the mean accepted colony size are rejected.
     */
    private final int AREA_THRE_FACTOR = 5;
    /**
     * Blobs left after region growing with this many pixels or fewer are absorbed into the
     * background.
     */
    private final int AREA_THRE = 4;

    /**
     * Colour histogram bins per channel; 256 / 8 gives bins 32 values wide.
     */
    private final int HIST_BIN_NUM = 8;
    /**
     * Orientation bins in each HOG vector, 22.5 degrees each over 0 to 180.
     */
    private final int HOG_ORIENTATIONS = 8;

    /**
     * Number of pixels the PCA background estimate must cover, half of a 32×32 window.
     */
    private final double SAMPLE_THRE = 512;

    /**
     * Minimum colony count for the 4×4 and 8×8 models; below it they borrow shrunk larger
     * colonies.
     */
    private final int COLONY_NUM_THRE = 10;

    /**
     * Distance from the image centre beyond which a component counts as outer; set to half the
     * image height minus 20.
     */
    private int mRadiusThre = 0;
    /**
     * Correlation that a candidate's colour model must exceed.
     */
    private final double COLOR_SIMI_THRE = 0.7;
    /**
     * Intersection that a candidate's HOG vector must exceed.
     */
    private final double HOG_SIMI_THRE = 0.6;

}
