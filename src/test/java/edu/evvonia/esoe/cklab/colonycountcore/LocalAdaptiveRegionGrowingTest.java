/*
 * Draws synthetic plates with OpenCV and checks LocalAdaptiveRegionGrowing: where and how large
 * the counted colonies are, whether a touching pair adds a colony, that small specks add none, the
 * foregroundExist window test, and how ColonyModel averages its vectors.
 */
package edu.evvonia.esoe.cklab.colonycountcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.evvonia.esoe.cklab.colonycountcore.Components.ColonyModel;
import edu.evvonia.esoe.cklab.colonycountcore.Components.DisplayColony;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class LocalAdaptiveRegionGrowingTest {

    /**
     * Colours are BGR, since plates are drawn before conversion to RGBA.
     */
    private static final Scalar AGAR = new Scalar(90, 140, 190);
    private static final Scalar CREAM = new Scalar(210, 225, 235);
    /**
     * Six x, y centres inside the dish, each more than 70 pixels from the others, so no two
     * radius-7 discs touch.
     */
    private static final int[][] COLONIES = {{200, 200}, {300, 180}, {150, 320}, {330, 340}, {256, 256}, {380, 250}};

    @BeforeClass
    public static void loadOpenCV() {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /** a BGR plate: black outside an agar dish of radius 250, with the separate cream colonies */
    private static Mat plate() {
        Mat img = Mat.zeros(512, 512, CvType.CV_8UC3);
        Imgproc.circle(img, new Point(256, 256), 250, AGAR, -1);
        for (int[] c : COLONIES) {
            Imgproc.circle(img, new Point(c[0], c[1]), 7, CREAM, -1);
        }
        return img;
    }

    private static List<DisplayColony> count(Mat bgr) {
        // Converts in place, so the caller's Mat becomes RGBA.
        Imgproc.cvtColor(bgr, bgr, Imgproc.COLOR_BGR2RGBA);
        return new LocalAdaptiveRegionGrowing(bgr).count();
    }

    private static int countPair(Scalar colour) {
        Mat img = plate();
        // Centres 11 apart with radius 7 overlap into one blob; subtracting the six plate colonies
        // leaves what the pair adds.
        Imgproc.circle(img, new Point(200, 380), 7, colour, -1);
        Imgproc.circle(img, new Point(211, 380), 7, colour, -1);
        return count(img).size() - COLONIES.length;
    }

    @Test
    public void countsEachSeparateColonyAtTwiceItsCentre() {
        Mat img = plate();
        Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2RGBA);
        LocalAdaptiveRegionGrowing algorithm = new LocalAdaptiveRegionGrowing(img);
        List<DisplayColony> colonies = algorithm.count();
        // A second count on the same instance must again give six, so repeated calls cannot change
        // the result.
        assertEquals("a second count", COLONIES.length, algorithm.count().size());

        assertEquals(COLONIES.length, colonies.size());
        for (int[] c : COLONIES) {
            // Reported centres are twice the drawn ones within 2, and the radius is 14, twice the
            // drawn 7.
            assertTrue("colony at " + c[0] + "," + c[1], colonies.stream().anyMatch(d ->
                    Math.abs(d.getX() - 2 * c[0]) <= 2 && Math.abs(d.getY() - 2 * c[1]) <= 2 && d.getRadius() == 14));
        }
    }

    @Test
    public void touchingPairCountsOnlyWhenLikeThePlatesColonies() {
        assertEquals(1, countPair(CREAM));
        // A dark pair at BGR 40, 70, 110 must add nothing.
        assertEquals(0, countPair(new Scalar(40, 70, 110)));
    }

    @Test
    public void emptyPlateCountsNoneAndSpecksGrowIntoBackground() {
        Mat img = Mat.zeros(512, 512, CvType.CV_8UC3);
        Imgproc.circle(img, new Point(256, 256), 250, AGAR, -1);
        for (int i = 0; i < 5; i++) {
            // Each rectangle is 2 by 2, at x 150 to 350 in steps of 50, and none may be counted.
            Imgproc.rectangle(img, new Point(150 + 50 * i, 240), new Point(151 + 50 * i, 241), CREAM, -1);
        }

        assertEquals(0, count(img).size());
    }

    @Test
    public void foregroundExistTellsFlatWindowFromColony() {
        Mat img = plate();
        // Only foregroundExist is used, so a blank RGBA image serves for the constructor.
        LocalAdaptiveRegionGrowing algorithm = new LocalAdaptiveRegionGrowing(Mat.zeros(512, 512, CvType.CV_8UC4));
        // Rows 100 to 131 and columns 240 to 271 hold plain agar; the second window, rows 240 to
        // 271, contains the colony at 256, 256.
        Mat flat = img.submat(100, 132, 240, 272);
        Mat colony = img.submat(240, 272, 240, 272);
        Mat gray = new Mat();

        Imgproc.cvtColor(flat, gray, Imgproc.COLOR_BGR2GRAY);
        LocalAdaptiveRegionGrowing.DataWrapper wrapper = algorithm.foregroundExist(flat, gray);
        assertFalse(wrapper.isForegroundExist());
        // The window was never converted, so the background model is the agar colour in BGR order.
        assertArrayEquals(new double[]{90, 140, 190}, wrapper.getBackgroundModel(), 1e-9);

        Imgproc.cvtColor(colony, gray, Imgproc.COLOR_BGR2GRAY);
        wrapper = algorithm.foregroundExist(colony, gray);
        assertTrue(wrapper.isForegroundExist());
        assertNull(wrapper.getBackgroundModel());
    }

    @Test
    public void colonyModelAveragesOverTotalNum() {
        ColonyModel model = new ColonyModel();
        float[] colour = new float[24];
        colour[3] = 1;
        model.addToColorModel(colour);
        model.addToColorModel(new float[24]);
        model.addToHOGModel(new float[]{4, 2, 0, 0, 0, 0, 0, 0});
        model.incrementTotalNum();
        model.incrementTotalNum();

        // Both vectors divide by the total of 2: the colour slot becomes 0.5, and the HOG vector,
        // added once, halves to 2, 1.
        model.computeModels();

        assertEquals(0.5f, model.getColorModel()[3], 1e-6);
        assertArrayEquals(new float[]{2, 1, 0, 0, 0, 0, 0, 0}, model.getHOGModel(), 1e-6f);
    }

}
