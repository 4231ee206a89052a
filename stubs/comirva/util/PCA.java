/*
 * Stand-in for CoMIRVA's comirva.util.PCA, which no registry serves: a small principal component
 * analysis on Jama, written from the calls of LocalAdaptiveRegionGrowing and holding only those members.
 */
package comirva.util;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

public class PCA {

    private final double[] means;
    private final double[] eigenvalues;
    private final Matrix eigenvectors;
    private final Matrix transformedData;

    /**
     * @param data rows are samples, columns are variables
     * @param numberOfComponents number of principal components the data is projected on
     */
    public PCA(Matrix data, int numberOfComponents) {
        int rows = data.getRowDimension();
        int cols = data.getColumnDimension();

        means = new double[cols];
        Matrix centred = data.copy();
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                means[c] += data.get(r, c) / rows;
            }
            for (int r = 0; r < rows; r++) {
                centred.set(r, c, data.get(r, c) - means[c]);
            }
        }

        Matrix covariance = centred.transpose().times(centred).times(1.0 / (rows - 1));
        EigenvalueDecomposition eigen = covariance.eig();
        eigenvalues = eigen.getRealEigenvalues();
        eigenvectors = eigen.getV();

        // Jama orders the eigenvalues of a symmetric matrix ascending: the largest stand last
        int[] largest = new int[numberOfComponents];
        for (int i = 0; i < numberOfComponents; i++) {
            largest[i] = cols - 1 - i;
        }
        transformedData = centred.times(eigenvectors.getMatrix(0, cols - 1, largest));
    }

    public double[] getMeans() {
        return means;
    }

    public double[] getEigenvalues() {
        return eigenvalues;
    }

    public Matrix getEigenvectorsAsMatrix() {
        return eigenvectors;
    }

    public Matrix getPCATransformedDataAsMatrix() {
        return transformedData;
    }

}
