/*
 * Loads OpenCV, reads the image named by the first argument, scales it to 512 by 512 and turns BGR
 * into RGBA before LocalAdaptiveRegionGrowing counts it; each colony prints as x, y and radius,
 * then the total.
 */
import edu.evvonia.esoe.cklab.colonycountcore.Components.DisplayColony;
import edu.evvonia.esoe.cklab.colonycountcore.LocalAdaptiveRegionGrowing;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Counts the colonies of the plate image named on the command line, as a calling app would.
 */
public class CountColonies {

    public static void main(String[] args) {
        // Needed before any Mat call, or the native methods stay unresolved.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);

        Mat img = Imgcodecs.imread(args[0]);
        Imgproc.resize(img, img, new Size(512, 512));
        Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2RGBA);

        List<DisplayColony> colonies = new LocalAdaptiveRegionGrowing(img).count();
        for (DisplayColony colony : colonies) {
            System.out.println(colony.getX() + " " + colony.getY() + " " + colony.getRadius());
        }
        System.out.println(colonies.size() + " colonies");
    }

}
