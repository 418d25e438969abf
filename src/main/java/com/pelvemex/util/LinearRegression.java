package com.pelvemex.util;

/**
 * The LinearRegression class performs a linear regression on an 
 * set of N data points (y_i, x_i).
 */
public class LinearRegression {
    // number of points
    int numPoints = 0;

    // sums of x, y, x^2, and x * y
    double sumX  = 0.0;
    double sumXsquared = 0.0;
    double sumY  = 0.0;
    double sumXY = 0.0;


    /**
     * Add a new data point (x_i, y_i) to the data set.
     */
    public void dataPoint(double x, double y) {
        // Only running sums are kept, so a fit costs O(1) memory no matter how many points are
        // added.
        numPoints++;
        sumX  += x;
        sumXsquared += x*x;
        sumY  += y;
        sumXY += x*y;
    }

    /**
     * @return the number of data points.
     */
    public int numPoints() {
        return numPoints;
    }

    /**
     * @return the mean x coordinate.
     */
    public double meanX() { 
        // With no points added, these means are 0.0/0, which is NaN.
        return sumX / numPoints; 
    }

    /**
     * @return the mean y coordinate.
     */
    public double meanY() { 
        return sumY / numPoints; 
    }

    /**
     * @return the mean x*y coordinate.
     */
    public double meanXY() { 
        return sumXY / numPoints; 
    }

    /**
     * @return the mean x*x coordinate.
     */
    public double meanXsquared() { 
        return sumXsquared / numPoints;
    }

    /**
     * @return the slope of the best-fit linear equation of our set of points.
     */
    public double slope() {
        double mx = meanX();
        // Uses the least-squares slope (mean(xy) − mean(x)·mean(y)) / (mean(x²) − mean(x)²). If
        // every x is the same, the denominator is 0 and the result is NaN or infinite. For points
        // (0,1), (1,3), (2,5) it gives 2.
        return (meanXY() - mx * meanY()) / (meanXsquared()  - mx * mx);
    }

    /**
     * @return the y-intercept of the best-fit linear equation.
     */
    public double intercept() {
        double beta = slope();
        // For points (0,1), (1,3), (2,5): 3 − 2·1 = 1.
        return meanY() - beta * meanX();
    }


}
